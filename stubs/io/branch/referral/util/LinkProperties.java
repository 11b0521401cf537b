package io.branch.referral.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Branch SDK's LinkProperties, under the obfuscated names the app calls:
 * {@code a(tag)} addTag, {@code a(key, value)} addControlParameter; {@code b}, {@code c}, {@code d}
 * set the feature, campaign and channel (which is which is a guess: the app passes "referral" or
 * "share_connect", "ShareOpen" or "ShareConnect", and its own name).
 */
public class LinkProperties {
    private final JSONObject data = new JSONObject();
    private final JSONArray tags = new JSONArray();

    public LinkProperties a(String tag) {
        tags.put(tag);
        return put("~tags", tags);
    }

    public LinkProperties b(String feature) {
        return put("~feature", feature);
    }

    public LinkProperties c(String campaign) {
        return put("~campaign", campaign);
    }

    public LinkProperties d(String channel) {
        return put("~channel", channel);
    }

    public LinkProperties a(String key, String value) {
        return put(key, value);
    }

    /** The link's data these properties give (Branch's "~" fields and the control parameters). */
    public JSONObject linkData() {
        return data;
    }

    private LinkProperties put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
