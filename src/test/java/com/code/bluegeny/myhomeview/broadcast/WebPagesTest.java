/*
 * Checks that two web pages on the main screen load from the ServerRule server: the WebView opened
 * by the FAQ menu item, and the intro dialog opened by the see-detail button. The loaded helper
 * takes the last URL Robolectric recorded for a WebView and requests it over HTTP. Each test
 * therefore proves both which URL was chosen and that the server answers it.
 */
package com.code.bluegeny.myhomeview.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.dialog.IntroDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.ServerRule;
import standin.SignedInPhone;

/** The main screen's web pages: the FAQ page, and the one-more-step page's details (the intro). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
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
     * Under Robolectric the WebView only records the URL, so the helper opens a connection itself
     * and requires a 200 response, with the URL as the failure message.
     */
    private static String loaded(WebView page) throws Exception {
        String url = shadowOf(page).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        return url;
    }

    @Test
    public void theFaqPageLoadsTheFaqFromTheWebServer() throws Exception {
        MainActivity main = phone.main();
        main.selectMenuItem(R.id.nav_faq);
        SignedInPhone.await(() -> main.findViewById(R.id.webview_only) != null);
        // The FAQ menu item shows the single webview_only view, which must point at the server's
        // FAQ page.
        assertEquals(standin.StandIn.baseUrl() + "/web/FAQEN", loaded(main.findViewById(R.id.webview_only)));
    }

    @Test
    public void theOneMoreStepDetailsShowTheIntroWithoutItsDontShowAgain() throws Exception {
        MainActivity main = phone.main();
        // The see-detail button appears only once the one-more-step page is shown, so the test
        // waits for it before clicking.
        SignedInPhone.await(() -> main.findViewById(R.id.button_see_detail) != null);
        main.findViewById(R.id.button_see_detail).performClick();

        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro instanceof IntroDialog && intro.isShowing());
        // When opened from this button, the intro hides its don't-show-again checkbox.
        assertEquals(View.GONE, intro.findViewById(R.id.checkBox_intro_donotshow).getVisibility());
        assertEquals(standin.StandIn.baseUrl() + "/web/IntroEN", loaded(intro.findViewById(R.id.webview_intro)));
        // The close text view must dismiss the dialog on its own.
        intro.findViewById(R.id.textView_intro_close).performClick();
        assertFalse(intro.isShowing());
    }
}
