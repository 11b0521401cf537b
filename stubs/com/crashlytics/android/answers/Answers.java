// Stand-in for Answers (com.crashlytics.android.answers.Answers): every event goes to the log.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final Answers INSTANCE = new Answers();

    /**
     * Always this one static instance; Answers itself returns the kit that Fabric started.
     */
    public static Answers getInstance() {
        return INSTANCE;
    }

    private void log(AnswersEvent<?> event) {
        Log.i("Answers", event.toString());
    }

    public void logCustom(CustomEvent event) { log(event); }
    public void logInvite(InviteEvent event) { log(event); }
    public void logLogin(LoginEvent event) { log(event); }
    public void logSignUp(SignUpEvent event) { log(event); }
    public void logRating(RatingEvent event) { log(event); }
    public void logPurchase(PurchaseEvent event) { log(event); }
    public void logAddToCart(AddToCartEvent event) { log(event); }
}
