package com.code.bluegeny.myhomeview.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.code.bluegeny.myhomeview.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ServerRule;
import standin.SignedInPhone;

/** The promotion page: a code typed into the field (which a tap has focused) and redeemed is looked up in the database. */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest {
    @Rule public ServerRule server = new ServerRule();

    private SignedInPhone phone;
    private ActivityController<Promotion_Activity> page;

    @After
    public void close() {
        page.pause().stop().destroy();
        phone.signOut();
    }

    @Test
    public void aRedeemedCodeIsCheckedInTheDatabase() throws Exception {
        phone = new SignedInPhone(server);
        page = Robolectric.buildActivity(Promotion_Activity.class).setup();
        Promotion_Activity promo = page.get();
        SignedInPhone.await(() -> promo.findViewById(R.id.button_redeem).isEnabled());   // billing is set up

        EditText field = promo.findViewById(R.id.editText_redeem);
        field.requestFocus();   // as a tap on it would: the screen's focus (Robolectric's activity keeps its own)
        shadowOf(promo).setCurrentFocus(field);
        field.setText("NOSUCHCODE");
        promo.findViewById(R.id.button_redeem).performClick();
        SignedInPhone.await(() -> promo.getString(R.string.promo_promocode_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(field, promo.getCurrentFocus());
    }
}
