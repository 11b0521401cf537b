/*
 * Drives the main screen's shop page under Robolectric against the server that ServerRule runs.
 * Before each test a new SignedInPhone opens MainActivity, waits for the billing helper to finish
 * setup, selects the shop and waits for the weekly buy button; after each test the phone signs
 * out. The tests check the three price labels and a weekly buy that ends cancelled, a premium
 * state written straight into IapManager, and the expandable answers and info dialog on the page.
 */
package com.code.bluegeny.myhomeview.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.dialog.InstructionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ServerRule;
import standin.SignedInPhone;

/** The shop page of a free user on the unpaid store: prices, a buy that ends cancelled, questions, the info page. */
@RunWith(RobolectricTestRunner.class)
public class IapFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    private SignedInPhone phone;
    private MainActivity main;

    @Before
    public void shop() throws Exception {
        phone = new SignedInPhone(server);
        main = phone.main();
        // The shop is opened only after the premium manager's helper reports setup done, and the
        // price assertions depend on that.
        SignedInPhone.await(() -> main.getPremiumManager().getHelper().isSetupDone());
        main.selectMenuItem(R.id.nav_shop);
        // Setup returns only once the weekly button exists and is visible, which is the state
        // every test starts from.
        SignedInPhone.await(() -> main.findViewById(R.id.button_buy_weekly) != null
                && main.findViewById(R.id.button_buy_weekly).getVisibility() == View.VISIBLE);
    }

    @After
    public void signOut() {
        phone.signOut();
    }

    /**
     * Casts the found view to TextView, so an id that is missing or belongs to another view type
     * fails with an exception rather than a wrong value.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void theStorePricesShowAndABuyEndsCancelled() throws Exception {
        // The three labels differ only in their period, so two swapped buttons would fail here.
        assertEquals("$1.00/1 week", text(R.id.button_buy_weekly));
        assertEquals("$1.00/1 month", text(R.id.button_buy_monthly));
        assertEquals("$1.00/3 month", text(R.id.button_buy_3monthly));

        main.findViewById(R.id.button_buy_weekly).performClick();
        // A cancelled buy is reported only as a toast, so the test waits on the latest toast text;
        // afterwards the user must still not be premium and the title must still show the unpaid
        // text.
        SignedInPhone.await(() -> "The purchase was cancelled.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(IapManager.isPremium());
        assertEquals(main.getString(R.string.iap_exp_title), text(R.id.textView_iap_desc_title));
    }

    @Test
    public void aRedeemedPromotionShowsThePaidVersion() throws Exception {
        // What Promotion_Activity keeps after a redeemed code: the product id as the current id.
        IapManager.setPremium(true);
        // IapManager's state is set through static methods, so it outlives this test unless it is
        // reset.
        IapManager.setAutoRenewing(true);
        IapManager.setCurrentProductId("promotion_3month2");
        try {
            // The shop is selected again so the page is rebuilt from the premium state just set.
            main.selectMenuItem(R.id.nav_shop);
            SignedInPhone.await(() -> main.getString(R.string.iap_payedversion).equals(text(R.id.textView_iap_desc_title)));
            assertEquals(main.getString(R.string.iap_exp_detail), text(R.id.textView_iap_desc_detail));
        } finally {
            // The reset sits in finally so a failed assertion cannot leave premium state behind
            // for later tests.
            IapManager.resetState(main);
        }
    }

    @Test
    public void aQuestionOpensAndClosesAndTheInfoShowsThePageBeforeBuying() {
        // The answer view is found before the click and checked with isShown afterwards, so the
        // click must toggle this same view rather than replace it.
        View answer = main.findViewById(R.id.expandableLayout_use2);
        main.findViewById(R.id.Button_iap_exp_use2).performClick();
        assertTrue(answer.isShown());
        // The answer's first child must be a TextView with non-empty text, so the shown answer has
        // real content.
        assertFalse(((TextView) ((android.view.ViewGroup) answer).getChildAt(0)).getText().toString().isEmpty());
        main.findViewById(R.id.Button_iap_exp_use2).performClick();
        assertFalse(answer.isShown());

        // The text link opens an InstructionDialog, taken as the latest dialog Robolectric
        // recorded.
        main.findViewById(R.id.textView_before_purchase).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof InstructionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
