/*
 * Resolves a color state list for a resource id. On API 23 and later it asks the context directly.
 * Below that it checks a per-context cache, then inflates the XML with the context's theme and
 * caches the result, and otherwise falls back to another lookup. Each cache entry records the
 * Configuration in force when it was stored, and a read that finds a different configuration
 * evicts the entry. One lock object guards every cache access, and a per-thread TypedValue is
 * reused for the resource type check.
 */
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.k;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b {
    /**
     * Each thread gets its own instance, so e can fill it without taking the lock or allocating on
     * each call.
     */
    private static final ThreadLocal<TypedValue> a_4 = new ThreadLocal<>();
    /**
     * Maps each Context to its resource-id-to-entry table; weak keys let a table go away once its
     * Context is otherwise unreachable.
     */
    private static final WeakHashMap<Context, SparseArray<a>> b_3 = new WeakHashMap<>(0);
    /**
     * Guards every read and write of b_3, since neither WeakHashMap nor SparseArray is
     * synchronized.
     */
    private static final Object c = new Object();

    /**
     * Cache entry pairing an inflated list with the configuration current when it was stored; d
     * compares that configuration to detect stale entries.
     */
    private static class a {
        final ColorStateList a;
        final Configuration b;

        a(ColorStateList colorStateList, Configuration configuration) {
            this.a = colorStateList;
            this.b = configuration;
        }
    }

    public static ColorStateList a(Context context, int i) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(i);
        }
        // Order is cache, then inflate, then fallback; only inflated results get cached, so a
        // fallback result is looked up again on every call.
        ColorStateList cachedColorStateList = d(context, i);
        if (cachedColorStateList != null) {
            return cachedColorStateList;
        }
        cachedColorStateList = c(context, i);
        if (cachedColorStateList == null) {
            return android.support.v4.b.b.b(context, i);
        }
        a(context, i, cachedColorStateList);
        return cachedColorStateList;
    }

    public static Drawable b(Context context, int i) {
        return k.a().a(context, i);
    }

    private static ColorStateList c(Context context, int i) {
        // An id that resolves to a plain color value has no XML to parse, so null sends the caller
        // to the fallback.
        if (e(context, i)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser xml = resources.getXml(i);
        try {
            return android.support.v7.c.a.a.a(resources, xml, context.getTheme());
        } catch (Exception e) {
            // Any failure, including a malformed file, is logged and turned into null so the
            // caller falls back instead of throwing.
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static ColorStateList d(Context context, int i) {
        synchronized (c) {
            SparseArray<a> sparseArray = b_3.get(context);
            if (sparseArray != null && sparseArray.size() > 0) {
                a entry = sparseArray.get(i);
                if (entry != null) {
                    // After a configuration change such as rotation or a locale switch, the cached
                    // colors may no longer match, so the entry is dropped and null makes the
                    // caller re-inflate.
                    if (entry.b.equals(context.getResources().getConfiguration())) {
                        ColorStateList colorStateList = entry.a;
                        return colorStateList;
                    }
                    sparseArray.remove(i);
                }
            }
            return null;
        }
    }

    private static void a(Context context, int i, ColorStateList colorStateList) {
        synchronized (c) {
            SparseArray<a> sparseArray = b_3.get(context);
            if (sparseArray == null) {
                sparseArray = new SparseArray<>();
                b_3.put(context, sparseArray);
            }
            // Stale entries were already removed in d, so after a configuration change this stores
            // a fresh entry for the id.
            sparseArray.append(i, new a(colorStateList, context.getResources().getConfiguration()));
        }
    }

    private static boolean e(Context context, int i) {
        Resources resources = context.getResources();
        TypedValue tintTypedValue = a();
        // Passing true follows references, so an id that aliases a color resolves to the final
        // value's type.
        resources.getValue(i, tintTypedValue, true);
        // types 28..31 are the color int types
        if (tintTypedValue.type >= 28 && tintTypedValue.type <= 31) {
            return true;
        }
        return false;
    }

    private static TypedValue a() {
        TypedValue typedValue = a_4.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            a_4.set(typedValue);
        }
        return typedValue;
    }
}
