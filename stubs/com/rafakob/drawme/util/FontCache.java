/*
 * Stand-in for DrawMe's FontCache: loads assets/fonts/<name> once and keeps the Typeface; null when
 * the asset can't be loaded. Written for this project; not the real library.
 */
package com.rafakob.drawme.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontCache {
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static synchronized Typeface get(Context context, String name) {
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
            } catch (RuntimeException e) {
                return null;
            }
            cache.put(name, typeface);
        }
        return typeface;
    }
}
