/*
 * Signs in one phone of an account, whose own node is devicePath("phone-1"), and adds cam-1 named
 * Hall. It then opens MainActivity's device list and acts on it as a user would: through the row's
 * popup menu, through its dialogs, and through database writes made behind the app's back. Each
 * test then awaits the outcome in the database, the views or the fragment container. The helpers
 * share the main field, which is set by showList or directly, and menu needs a list row to be
 * present.
 */
package com.code.bluegeny.myhomeview.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.pin.PinStore;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.Map;

import standin.ServerRule;
import standin.SignedInPhone;

/** The device list with a second phone of the account ("cam-1", named Hall): its row menu, and the list's sign-out paths. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    private SignedInPhone phone;
    private MainActivity main;

    @Before
    public void secondPhone() throws Exception {
        phone = new SignedInPhone(server);
        phone.addPhone("cam-1", "Hall");
    }

    @After
    public void signOut() {
        phone.signOut();
    }

    private void showList() throws Exception {
        main = phone.main();
        // The list is ready once a row's device name view exists.
        SignedInPhone.await(() -> main.findViewById(R.id.textView_recycle_device_name) != null);
    }

    /** Picks an item of the row's "more" menu (shown in a popup window by MenuPopupHelper). */
    private void menu(int item) {
        // The popup is taken to be the window added last to the window manager.
        main.findViewById(R.id.imageButton_recycle_morebutton).performClick();
        WindowManager wm = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        ListView items = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by menu id, not by position, and clicked through the adapter's
            // view for that row. If no item matches, the method ends in an AssertionError.
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == item) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item");
    }

    /**
     * Searches the view tree depth-first and returns the first ListView found, or null when there
     * is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Returns the latest dialog and fails unless it is still showing, so a dismissed dialog is
     * never acted on.
     */
    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void renamingThePhoneRenamesItForTheAccount() throws Exception {
        showList();
        menu(R.id.menu_Device_Name);
        ((EditText) dialog().findViewById(R.id.editText_device_Name)).setText("Kitchen");
        dialog().findViewById(R.id.confirm_button).performClick();

        // The name must change both in the database under the phone's node and in the row's text.
        SignedInPhone.await(() -> "Kitchen".equals(phone.db(phone.devicePath("cam-1") + "/DeviceName")));
        SignedInPhone.await(() -> "Kitchen".equals(((TextView) main.findViewById(R.id.textView_recycle_device_name)).getText().toString()));
    }

    @Test
    public void removingAnOnlinePhoneDropsItAndItsPinAndTellsItToClose() throws Exception {
        // Marking cam-1 as connected makes the delete path also send it a close message.
        server.server().db().set(phone.devicePath("cam-1") + "/OnConnect", true);
        new PinStore(phone.app).savePinForDevice("cam-1", "2468");
        showList();
        menu(R.id.menu_device_delete);
        dialog().findViewById(R.id.confirm_button).performClick();

        SignedInPhone.await(() -> phone.db(phone.devicePath("cam-1")) == null);
        SignedInPhone.await(() -> String.valueOf(phone.db("users/" + phone.uid + "/device_message")).contains("DELETED_DEVICE_CLOSE"));
        // getDevicePin returns its second argument when no pin is stored. Getting 1234 back rather
        // than the saved 2468 shows the pin was removed.
        assertEquals("1234", new PinStore(phone.app).getDevicePin("cam-1", "1234"));
        SignedInPhone.await(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof OneMoreStepFragment);
    }

    @Test
    public void motionAndPeriodicTogglesSendTheirCommandsToThePhone() throws Exception {
        new PinStore(phone.app).savePinForDevice("cam-1", "2468");
        showList();
        menu(R.id.menu_Motion_Detect);
        dialog().findViewById(R.id.neutral_button).performClick();
        menu(R.id.menu_Periodic_Monitor);
        ((EditText) dialog().findViewById(R.id.editText_periodic_time)).setText("45");
        dialog().findViewById(R.id.neutral_button).performClick();

        // Both commands go to the push queue under cam-1's push id. Both entries must be there
        // before they are read.
        SignedInPhone.await(() -> phone.db("push_queue/standin-gcm-cam-1") instanceof Map
                && ((Map<?, ?>) phone.db("push_queue/standin-gcm-cam-1")).size() == 2);
        StringBuilder sent = new StringBuilder();
        // Every message must carry the saved pin 2468. The messages are joined with ';' in the
        // map's iteration order.
        for (Object m : ((Map<?, ?>) phone.db("push_queue/standin-gcm-cam-1")).values()) {
            Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) m).get("data");
            assertEquals("2468", data.get("DEVICE_PIN"));
            sent.append(data.get("message")).append(';');
        }
        assertTrue(sent.toString(), sent.toString().startsWith("HEADER_MOTIONDETECT_ON,"));
        // The motion message's text after its comma is not checked. The periodic message must
        // carry the 45 typed into the dialog.
        assertTrue(sent.toString(), sent.toString().endsWith(";HEADER_PERIODIC_ON,45;"));
    }

    @Test
    public void theShareLinkCarriesThePhone() throws Exception {
        showList();
        menu(R.id.menu_share_connect);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);

        assertTrue(link, link.startsWith(standin.StandIn.baseUrl() + "/branch/l/"));
        // The link's last path segment is the key of its record under branch_links. That record
        // holds cam-1's mac address and push id.
        Map<?, ?> data = (Map<?, ?>) phone.db("branch_links/" + link.substring(link.lastIndexOf('/') + 1));
        assertEquals("cam-1", data.get("macaddress"));
        assertEquals("standin-gcm-cam-1", data.get("gcmid"));
    }

    @Test
    public void aFreeAccountWithThreePhonesIsWarnedAndItsLogoutSignsThisPhoneOut() throws Exception {
        // With cam-2 added, the account has three phones: phone-1, cam-1 and cam-2.
        phone.addPhone("cam-2", "Garden");
        showList();
        SignedInPhone.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.textView_premium_user_update) != null);
        // Cancel is pressed on the premium dialog, then confirm on whichever dialog is latest and
        // still showing after it.
        dialog().findViewById(R.id.cancel_button).performClick();
        dialog().findViewById(R.id.confirm_button).performClick();

        SignedInPhone.await(() -> main.isFinishing());
        // Logging out deletes this phone's own node, signs out of Firebase and starts the login
        // activity.
        assertNull(phone.db(phone.devicePath("phone-1")));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("com.code.bluegeny.myhomeview.google_login.google_login_Activity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeviceMessageFromAnotherPhoneReloadsTheListItShows() throws Exception {
        showList();
        server.server().db().set(phone.devicePath("cam-1") + "/Camera_mode", true);
        server.server().db().set(phone.devicePath("cam-1") + "/OnConnect", true);
        // The message names cam-1 as its sender. The two writes above make cam-1 connected and in
        // camera mode before the reload.
        server.server().db().set("users/" + phone.uid + "/device_message", "{\"FROM\":\"cam-1\",\"MESSAGE\":\"DEVICE_RELOAD\"}");

        // The reloaded row animates its connect icon, which is how the test sees the reload.
        SignedInPhone.await(() -> main.findViewById(R.id.imageView_connect_cctv).getAnimation() != null);
        SignedInPhone.await(() -> phone.db("users/" + phone.uid + "/device_message") == null);   // taken: the next one is heard
    }

    @Test
    public void theOneMoreStepPageDoesNotCoverAPagePickedBeforeTheListLoaded() throws Exception {
        // With cam-1 removed, the list loads empty, the case that otherwise puts up
        // OneMoreStepFragment.
        server.server().db().remove(phone.devicePath("cam-1"));
        main = phone.main();
        Thread.sleep(1500);   // the list's answer comes in before the FAQ page is put up
        main.selectMenuItem(R.id.nav_faq);

        SignedInPhone.work(3000);
        // After 3000 ms of work, the FAQ page, a WebViewFragment, must still be in the container.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof WebViewFragment);
    }

    @Test
    public void aPhoneNoLongerOfTheAccountIsSignedOut() throws Exception {
        // Removing this phone's own node makes the list treat the phone as no longer registered.
        server.server().db().remove(phone.devicePath("phone-1"));
        main = phone.main();
        String notRegistered = main.getString(R.string.not_registered_device_msg);
        SignedInPhone.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && notRegistered.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString()));
        dialog().findViewById(R.id.confirm_button).performClick();

        SignedInPhone.await(() -> main.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
