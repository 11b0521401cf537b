/*
 * Checks that WebGcmActionHandler splits a comma-separated web push into a title and a text and
 * posts them as a notification, which the test reads back from the shadow NotificationManager.
 */
package com.code.bluegeny.myhomeview.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A push from the web side ("HEADER_WEB,title,text") becomes a plain notice on the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebGcmActionHandlerTest {

    @Test
    public void aWebMessageIsShownAsANotice() {
        Context context = RuntimeEnvironment.getApplication();
        new WebGcmActionHandler(context).handleWebMessage("HEADER_WEB,Notice,New version out");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 150; if it were posted under another id this would
        // return null and the extras read would fail.
        Notification notice = shadowOf(manager).getNotification(150);
        assertEquals("Notice", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New version out", notice.extras.getString(Notification.EXTRA_TEXT));
    }
}
