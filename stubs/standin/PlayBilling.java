package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Store's in-app billing service (v3) behind the app's util.IabHelper: the
 * Play Store is a host program these machines lack. It answers unpaid: the account owns nothing,
 * and a purchase flow ends as cancelled. Purchases and product details are JSON strings, as the
 * service gives them ("inapp" or "subs" items).
 *
 * <p>Only test code may make it paid: {@link #setPaid} is package-private, for a test helper in
 * package {@code standin} under src/test/java. Paid, a purchase flow buys the product and the
 * account then owns it. No setting, launcher command or app code reaches it.
 */
public final class PlayBilling {
    private static boolean paid;
    private static final List<String[]> owned = new ArrayList<>();   // {type, purchase JSON}

    private PlayBilling() {}

    /** Test code only: paid or unpaid, owning nothing yet either way. */
    static void setPaid(boolean value) {
        paid = value;
        owned.clear();
    }

    /** The purchases of this type the account owns: none when unpaid. */
    public static List<String> purchases(String type) {
        List<String> list = new ArrayList<>();
        for (String[] p : owned) if (p[0].equals(type)) list.add(p[1]);
        return list;
    }

    /** Product details of each sku, with a plain price. */
    public static List<String> skuDetails(String type, List<String> skus) throws JSONException {
        List<String> list = new ArrayList<>();
        for (String sku : skus)
            list.add(new JSONObject().put("productId", sku).put("type", type).put("price", "$1.00").toString());
        return list;
    }

    /** The purchase flow: null when the user cancelled (always, unpaid), else the new purchase. */
    public static String buy(String sku, String type, String developerPayload) throws JSONException {
        if (!paid) return null;
        int n = owned.size() + 1;
        String json = new JSONObject().put("orderId", "GPA.standin-" + n).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", "standin-token-" + n)
                .put("autoRenewing", type.equals("subs")).toString();
        owned.add(new String[] {type, json});
        return json;
    }
}
