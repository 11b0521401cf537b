/*
 * Renders a read-only list of a camera's sharing settings from the fragment arguments, one text
 * row per setting. onCreateView reads five values and hands each one to addRow, which appends a
 * padded TextView. Before that, onOff turns the three booleans into on/off words.
 */
package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.code.bluegeny.myhomeview.R;

/**
 * Shows a camera's share settings, given as arguments: camerashare_enable, password_enabled,
 * friend_limit_enabled (booleans), total_sharee and total_allowed_friends (longs).
 */
public class CamShareSettingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments an empty Bundle is used, so every flag reads false and both counts
        // read 0.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        addRow(list, R.string.camshare_setting_enable, onOff(args.getBoolean("camerashare_enable")));
        addRow(list, R.string.camshare_setting_password, onOff(args.getBoolean("password_enabled")));
        addRow(list, R.string.camshare_setting_friends_only, onOff(args.getBoolean("friend_limit_enabled")));
        addRow(list, R.string.camshare_setting_sharees, String.valueOf(args.getLong("total_sharee")));
        addRow(list, R.string.camshare_setting_allowed_friends, String.valueOf(args.getLong("total_allowed_friends")));
        return list;
    }

    private String onOff(boolean on) {
        // The network-notice on/off summary strings serve here as the on/off words.
        return getString(on ? R.string.setting_networknotice_on_summary : R.string.setting_networknotice_off_summary);
    }

    private void addRow(LinearLayout list, int labelResId, String value) {
        TextView row = new TextView(list.getContext());
        // Each row reads "label: value"; for example, a count of 3 sharees shows the sharees label
        // followed by ": 3".
        row.setText(getString(labelResId) + ": " + value);
        // These padding values are raw pixels, not dp.
        row.setPadding(32, 24, 32, 24);
        list.addView(row);
    }
}
