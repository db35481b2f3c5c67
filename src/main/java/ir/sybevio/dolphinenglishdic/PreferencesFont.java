/*
 * Reads and writes a font-size choice in the default SharedPreferences. Each instance is bound to
 * one Type, which selects the preference key. Values are stored as enum constant names and
 * resolved back to Sizes, whose getResId gives a theme style to apply.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesFont {

    private final Context context;
    private Type type;
    public static final String FONT_STYLE_DIC = "dic_font_size";
    public static final String FONT_STYLE_WORD = "word_font_size";

    public PreferencesFont(Context context, Type type) {
        this.context = context;
        this.type = type;
    }

    protected SharedPreferences open() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected SharedPreferences.Editor edit() {
        return open().edit();
    }

    /**
     * The stored name is resolved against the enum for this type and defaults to Medium. valueOf
     * throws IllegalArgumentException if the stored string names no constant.
     */
    public Sizes getFontStyle() {
        if (type == Type.DIC) {
            return DicSizes.valueOf(open().getString(getPrefString(), DicSizes.Medium.name()));
        }
        return WordSizes.valueOf(open().getString(getPrefString(), WordSizes.Medium.name()));
    }

    /**
     * Writes under this instance's own type key, and commit writes synchronously. Both enums share
     * the same constant names, so either reader can parse what is stored here.
     */
    public void setFontStyle(DicSizes sizes) {
        edit().putString(getPrefString(), sizes.name()).commit();
    }

    /**
     * A null type makes this switch throw a NullPointerException, and each non-null type returns
     * from its case.
     */
    public String getPrefString() {
        switch (type) {
            case DIC:
                return FONT_STYLE_DIC;
            case WORD:
                return FONT_STYLE_WORD;
        }
        return "";
    }

    public enum DicSizes implements Sizes {
        Small(R.style.DicSizes_Small, "Small"), Medium(R.style.DicSizes_Medium, "Medium"), Large(R.style.DicSizes_Large, "Large"), VeryLarge(R.style.DicSizes_VeryLarge, "VeryLarge"), ExtraLarge(R.style.DicSizes_ExtraLarge, "ExtraLarge");
        private int resId;
        private String title;

        DicSizes(int id, String name) {
            resId = id;
            title = name;
        }

        @Override
        public int getResId() {
            return resId;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }
    public enum WordSizes implements Sizes {
        Small(R.style.WordSizes_Small, "Small"), Medium(R.style.WordSizes_Medium, "Medium"), Large(R.style.WordSizes_Large, "Large"), VeryLarge(R.style.WordSizes_VeryLarge, "VeryLarge"), ExtraLarge(R.style.WordSizes_ExtraLarge, "ExtraLarge");
        private int resId;
        private String title;

        WordSizes(int id, String name) {
            resId = id;
            title = name;
        }

        @Override
        public int getResId() {
            return resId;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }
    /**
     * Common view of both size enums, so callers can apply the style without knowing which enum
     * they hold.
     */
    public interface Sizes {
        int getResId();
        String getTitle();
    }

    public enum Type {
        DIC, WORD
    }
}
