package billing;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;

/**
 * MainActivity_Flipper's purchase check: it starts the app's purchase manager (IapManager) for the
 * user, as MainActivity does; when the check cannot start (no purchase token) the listener hears
 * onFailedPurchaseToken. release ends it.
 */
public class IapHelper {

    /** The ways a purchase check can fail. */
    public interface IapListener {
        void onFailedDeveloperPayload(Purchase purchase);

        void onFailedPurchaseToken();

        void onFakeUserWithSubscription(String productId, String token);

        void onFakeUserNoSubscription(String productId, String token);

        void onFakeUserDetected();
    }

    private final Activity activity;
    private final String userKey;
    private final String token;
    private IapManager manager;

    public IapHelper(Activity activity, String userKey, String token) {
        this.activity = activity;
        this.userKey = userKey;
        this.token = token;
    }

    /** Starts the check; a check that cannot start is told to the listener. */
    public void setListener(IapListener listener) {
        manager = new IapManager();
        String purchaseToken = token != null ? token : new RemoteConfigManager().getIapKey();
        if (!manager.startPurchase(activity, userKey, purchaseToken)) listener.onFailedPurchaseToken();
    }

    public void release(Activity activity) {
        if (manager != null) manager.dispose();
        manager = null;
    }
}
