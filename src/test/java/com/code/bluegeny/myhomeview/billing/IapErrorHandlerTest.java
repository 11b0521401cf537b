/*
 * Shows IapErrorHandler's error dialog on a fresh activity and reads its neutral button's text
 * under the default locale and the Korean locale.
 */
package com.code.bluegeny.myhomeview.billing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A billing error is shown in a dialog whose button speaks the phone's language. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IapErrorHandlerTest {

    private AlertDialog showError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The third argument is null. The dialog is then fetched as the latest alert dialog
        // Robolectric has seen.
        IapErrorHandler.showError(activity, "Failed to query inventory", null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void anEnglishPhoneGetsAnOkButton() {
        assertEquals("OK", showError().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    @Config(qualifiers = "ko")
    public void aKoreanPhoneGetsAKoreanButton() {
        AlertDialog dialog = showError();
        assertEquals("확인", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }
}
