/*
 * Signs in with a second phone, then rewrites the remote_config node in the database and fetches
 * it through RemoteConfigManager. The test waits for the fetch callback before each test and again
 * afterwards. Tests read MainActivity's credit panel: the daily connect counter, the credit
 * balance set through CreditManager, and the reward dialog's text. The After step writes unlimited
 * connects on and rewards off before signing out.
 */
package com.code.bluegeny.myhomeview.broadcast;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;
import com.code.bluegeny.myhomeview.share.CreditManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.ServerRule;
import standin.SignedInPhone;

/**
 * The device list's credit panel when remote config limits the day's connects and offers reward
 * videos: today's connects, the credit balance, and the reward dialog whose video never fills.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditPanelTest {
    @Rule public ServerRule server = new ServerRule();

    private SignedInPhone phone;

    private void remoteConfig(String unlimited, String rewards) throws Exception {
        // Both values are written to the node as strings, not booleans.
        server.server().db().set("remote_config", Map.of("unlimit_conn_enable", unlimited, "reward_enable", rewards));
        AtomicBoolean fetched = new AtomicBoolean();
        // The callback's arguments are ignored; any call counts as a finished fetch.
        new RemoteConfigManager().fetch((upToDate, config) -> fetched.set(true));
        SignedInPhone.await(fetched::get);
    }

    @Before
    public void limitedConnectsWithRewards() throws Exception {
        phone = new SignedInPhone(server);
        phone.addPhone("cam-1", "Hall");
        remoteConfig("false", "true");
    }

    @After
    public void defaults() throws Exception {
        remoteConfig("true", "false");
        phone.signOut();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void thePanelShowsTodaysConnectsAndTheCreditsAndItsVideoNeverFills() throws Exception {
        AtomicBoolean set = new AtomicBoolean();
        // Three credits are set first, and the panel must then read 3, next to 0/10 for no
        // connects yet today.
        new CreditManager().setCredit(phone.app, 3, ok -> set.set(true));
        SignedInPhone.await(set::get);
        MainActivity main = phone.main();
        SignedInPhone.await(() -> "0/10".equals(text(main, R.id.textView_total_connect_num)) && "3".equals(text(main, R.id.textView_total_credit)));

        main.findViewById(R.id.Linearlayout_Credit).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.gdialog_Share_Device_Connect_3), ((TextView) offer.findViewById(R.id.content_text)).getText().toString());
        // The neutral button asks for a reward video. Since none fills, the same dialog's text
        // turns into the ads error message.
        offer.findViewById(R.id.neutral_button).performClick();
        String noVideo = main.getString(R.string.gdialog_Share_Device_Ads_Error);
        SignedInPhone.await(() -> noVideo.equals(((TextView) offer.findViewById(R.id.content_text)).getText().toString()));
    }

    /** The count is read after the list page has made way for another page: it is dropped, the app goes on. */
    @Test
    public void aConnectCountArrivingAfterTheListIsLeftIsDropped() throws Exception {
        MainActivity main = phone.main();
        main.selectMenuItem(R.id.nav_setting);
        // Gives the list's pending count answer time to arrive after the settings page has
        // replaced the list; the page must still be SettingsFragment afterwards.
        SignedInPhone.work(1500);
        assertEquals(SettingsFragment.class, main.getFragmentManager().findFragmentById(R.id.container).getClass());
    }

    @Test
    public void withNoFreeConnectLeftTodayTheCounterSaysSo() throws Exception {
        // Ten connects today equals the 10 in the 0/10 counter, so no free connect remains.
        server.server().db().set("users/" + phone.uid + "/connect_count/today_connect", 10);
        MainActivity main = phone.main();
        SignedInPhone.await(() -> main.getString(R.string.no_today_connect).equals(text(main, R.id.textView_total_connect_num)));
        // The English text is checked too, so this test depends on the default locale.
        assertEquals("None left today", text(main, R.id.textView_total_connect_num));
    }
}
