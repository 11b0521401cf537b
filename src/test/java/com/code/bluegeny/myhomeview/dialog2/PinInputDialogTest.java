/*
 * Opens PinInputDialog for device cam-1 over a plain Activity, replaces the PIN in its field and
 * confirms. A new PinStore on the same activity then reads the PIN back. The main looper is
 * advanced one second after the click so that anything the confirm posted has run before the
 * stored value and the dialog state are checked.
 */
package com.code.bluegeny.myhomeview.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.pin.PinStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A device's connection PIN typed in the PIN dialog is saved for that device, and the dialog closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinInputDialogTest {
    @Test
    public void savesThePinTypedForTheDevice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new PinInputDialog(activity, "cam-1", "Living room").show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText pin = dialog.findViewById(R.id.editText_PIN_NUMER);
        // The field starts out holding 1234 before any PIN has been typed for cam-1.
        assertEquals("1234", pin.getText().toString());
        pin.setText("2468");
        dialog.findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A new PinStore over the same context reads the value, so the PIN must have been stored
        // and not merely kept by the dialog.
        assertEquals("2468", new PinStore(activity).getDevicePin("cam-1", "1234"));
        assertFalse(dialog.isShowing());
    }
}
