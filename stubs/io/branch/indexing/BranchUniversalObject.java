package io.branch.indexing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.branch.referral.d;
import io.branch.referral.f;
import io.branch.referral.util.LinkProperties;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import standin.Http;

/**
 * Stand-in for the Branch SDK's BranchUniversalObject, under the obfuscated names the app calls:
 * {@code a(id)} setCanonicalIdentifier, {@code b} setTitle, {@code c}
 * setContentDescription, {@code a(a)} setContentIndexingMode, {@code d} the content type,
 * {@code a(Date)} setContentExpiration, {@code a(key, value)} addContentMetadata; links are made
 * by the local stand-in server (standin.BranchLinks): {@code a(context, lp)} getShortUrl
 * (synchronous; null when it fails), {@code a(context, lp, listener)} generateShortUrl. A session
 * opened with the link gets the metadata as top-level keys, beside the "$" and "~" fields.
 */
public class BranchUniversalObject {
    /** CONTENT_INDEX_MODE. */
    public enum a { PUBLIC, PRIVATE }

    private final JSONObject data = new JSONObject();

    public BranchUniversalObject a(String canonicalIdentifier) {
        return put("$canonical_identifier", canonicalIdentifier);
    }

    public BranchUniversalObject b(String title) {
        return put("$og_title", title);
    }

    public BranchUniversalObject c(String description) {
        return put("$og_description", description);
    }

    public BranchUniversalObject a(a mode) {
        return put("$publicly_indexable", mode == a.PUBLIC);
    }

    public BranchUniversalObject d(String contentType) {
        return put("$content_type", contentType);
    }

    public BranchUniversalObject a(Date expiration) {
        return put("$exp_date", expiration.getTime());
    }

    public BranchUniversalObject a(String key, String value) {
        return put(key, value);
    }

    public String a(Context context, LinkProperties properties) {
        try {
            return new JSONObject(Http.call("POST", "/branch/url", linkData(properties).toString(), 10000)).getString("url");
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public void a(Context context, LinkProperties properties, d.b listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String url = a(context, properties);
            f error = url == null ? new f("Trouble creating a URL.") : null;
            if (listener != null) main.post(() -> listener.a(url, error));
        }, "standin-branch").start();
    }

    private JSONObject linkData(LinkProperties properties) throws JSONException {
        JSONObject link = new JSONObject(data.toString());
        JSONObject more = properties.linkData();
        for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
            String key = keys.next();
            link.put(key, more.get(key));
        }
        return link;
    }

    private BranchUniversalObject put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
