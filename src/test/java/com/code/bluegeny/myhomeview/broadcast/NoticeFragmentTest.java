/*
 * Checks MainActivity's notice page and its notice badge against the notices the ServerRule server
 * provides. Each test signs in a new SignedInPhone and signs out afterwards. The activity is taken
 * from phone.main() inside each test, because one test finishes it and opens a second one. The
 * badge helper reads the visibility of the navigation's info text view, and a SweetDialog
 * appearing on start stands for the newest notice being shown.
 */
package com.code.bluegeny.myhomeview.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.notice.Notice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetDialog;
import standin.ServerRule;
import standin.SignedInPhone;

/** The notices of the app's notice server: the page's list, a row's text, the newest one shown once, the badge. */
@RunWith(RobolectricTestRunner.class)
public class NoticeFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    private SignedInPhone phone;

    @Before
    public void signIn() throws Exception {
        phone = new SignedInPhone(server);
    }

    @After
    public void signOut() {
        phone.signOut();
    }

    /**
     * Returns a View visibility constant, which the tests compare with View.VISIBLE or View.GONE.
     */
    private static int badge(MainActivity main) {
        return main.findViewById(R.id.textView_nav_info).getVisibility();
    }

    @Test
    public void theNoticesPageListsTheNoticesAndARowShowsItsText() throws Exception {
        MainActivity main = phone.main();
        main.selectMenuItem(R.id.nav_notice);
        // Waits for more than one row so that position 1 exists for the click below.
        SignedInPhone.await(() -> main.findViewById(R.id.listView_notice) != null
                && ((ListView) main.findViewById(R.id.listView_notice)).getCount() > 1);
        ListView list = main.findViewById(R.id.listView_notice);

        Notice notice = (Notice) list.getItemAtPosition(1);
        // Clicks row 1 through the ListView itself; the dialog it opens must show that row's
        // Notice content as its message.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(notice.content, ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theNewestNoticeIsShownOnceAndItsBadgeGoesWhenTheNoticesAreOpened() throws Exception {
        MainActivity main = phone.main();
        // On start the newest notice pops up as a SweetDialog while the badge is still visible.
        SignedInPhone.await(() -> ShadowDialog.getLatestDialog() instanceof SweetDialog);
        assertEquals(View.VISIBLE, badge(main));

        main.selectMenuItem(R.id.nav_notice);
        // Finishing and reopening the activity checks that the read state carries over to a new
        // MainActivity.
        main.finish();
        // The latest dialog before reopening is kept; if the new activity showed the notice again,
        // the latest dialog would be a different object.
        Dialog shown = ShadowDialog.getLatestDialog();
        MainActivity again = phone.main();
        // After SignedInPhone.work has run the new activity, its badge must be gone and no new
        // dialog may have appeared.
        SignedInPhone.work(1000);
        assertEquals(View.GONE, badge(again));
        assertEquals("no notice shown again", shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theBadgeStaysOffOnceTheNoticesAreRead() throws Exception {
        MainActivity main = phone.main();
        SignedInPhone.await(() -> ShadowDialog.getLatestDialog() instanceof SweetDialog);
        assertEquals(View.VISIBLE, badge(main));

        // Each pass opens the notice page, waits for its list, checks the badge, then switches to
        // the device list so the next pass opens the page again.
        for (int read = 0; read < 2; read++) {   // the page read, and again when it is opened once more
            main.selectMenuItem(R.id.nav_notice);
            SignedInPhone.await(() -> main.findViewById(R.id.listView_notice) != null
                    && ((ListView) main.findViewById(R.id.listView_notice)).getCount() > 1);
            SignedInPhone.work(500);
            assertEquals(View.GONE, badge(main));
            main.selectMenuItem(R.id.nav_device_list);
            SignedInPhone.work(500);
        }
        // After two visits the badge is still gone, so opening an already-read page does not bring
        // it back.
        assertEquals(View.GONE, badge(main));
    }
}
