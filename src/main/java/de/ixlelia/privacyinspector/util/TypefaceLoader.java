/*
 * Loads each font asset once per asset path and keeps it in a static map for reuse for the rest of
 * the process.
 */
package de.ixlelia.privacyinspector.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceLoader {
    private static final Map<String, Typeface> typefaceCache;

    static {
        typefaceCache = new HashMap<>();
    }

    public static Typeface loadTypeface(String asset, Context context) {
        Typeface typeface = typefaceCache.get(asset);
        // On a miss, creates the typeface from assets and caches it; later calls with the same
        // path skip asset loading.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), asset);
            typefaceCache.put(asset, typeface);
        }
        return typeface;
    }

}
