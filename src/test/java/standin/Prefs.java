package standin;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

/** Test helper: taps a preference of a settings page by its key, as a tap on its row does. */
public final class Prefs {
    private Prefs() {}

    public static void tap(PreferenceFragment page, String key) {
        ListView list = page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
