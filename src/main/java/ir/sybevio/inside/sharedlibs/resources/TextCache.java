/*
 * LRU cache of strings whose size is counted in characters, so maxSize is a total character count.
 */
package ir.sybevio.inside.sharedlibs.resources;

import android.support.v4.util.LruCache;

public class TextCache extends LruCache<String, String> {
    public TextCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, String value) {
        return value.length();
    }
}
