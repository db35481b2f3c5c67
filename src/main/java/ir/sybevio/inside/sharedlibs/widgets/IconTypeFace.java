/*
 * Looks up Iconify icons by key, giving either the icon's typeface or its glyph character, and
 * keeps up to 10 typefaces in a static LruCache keyed by the icon name.
 */
package ir.sybevio.inside.sharedlibs.widgets;

import android.graphics.Typeface;
import android.support.v4.util.LruCache;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.Iconify;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;

public class IconTypeFace {
    private static LruCache<String, Typeface> typefacesForIcon = new LruCache<>(10);

    public static Typeface getIconTypeface(String name) {

        // An empty name returns null before the cache or Iconify is consulted.
        if ($.empty(name)) return null;

        Typeface typeface = typefacesForIcon.get(name);
        if (typeface != null) {
            return typeface;
        }

        Icon icon = Iconify.findIconForKey(name);
        if (icon != null) {
            // The typeface is built with the application context, so the result does not depend on
            // any view.
            typeface = Iconify.findTypefaceOf(icon).getTypeface(AppBase.getAppContext());
            typefacesForIcon.put(name, typeface);
            return typeface;
        }
        // Unknown keys are not cached, so every call with them repeats the Iconify lookup.
        return null;
    }

    public static char getIconChar(String name) {
        // 0 stands for "no icon", both for an empty name and for a key Iconify does not know.
        if ($.empty(name)) return 0;
        Icon icon = Iconify.findIconForKey(name);

        return icon == null ? 0 : icon.character();
    }
}
