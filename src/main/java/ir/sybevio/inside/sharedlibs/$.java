/*
 * Static helpers for null-or-empty checks, number parsing with defaults, path joining and
 * splitting on the platform separator, ASCII-to-Persian digit conversion and dp/px conversion.
 * Nested groups add file and URL suffix handling, a maximum over nullable integers and null-aware
 * string-array equality. The methods do not depend on each other's state; the only shared data are
 * the precompiled line-break pattern and the Persian digit table.
 */
package ir.sybevio.inside.sharedlibs;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class $ {

    public static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmpty(HashMap map) {
        return map != null && !map.isEmpty();
    }

    public static boolean empty(HashMap map) {
        return map == null || map.isEmpty();
    }

    public static boolean notEmpty(List l) {
        return l != null && !l.isEmpty();
    }

    public static boolean empty(List l) {
        return l == null || l.isEmpty();
    }

    public static boolean notEmpty(String[] s) {
        return s != null && s.length > 0;
    }

    public static boolean empty(String[] s) {
        return s == null || s.length == 0;
    }

    public static boolean empty(Integer[] s) {
        return s == null || s.length == 0;
    }

    public static boolean notEmpty(Integer[] s) {
        return s != null && s.length > 0;
    }

    public static boolean notEmpty(CharSequence s) {
        return s != null && s.length() > 0;
    }

    /**
     * Both null and non-numeric input make Integer.parseInt throw NumberFormatException, so "12a"
     * or null yields defaultValue after the stack trace is printed.
     */
    public static Integer parseInt(String value, Integer defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Matches "br" between any of the opening marks <, { or % and any of the closing marks >, } or
     * %, with optional spaces and slash. The marks need not pair up, so "{br>" also matches.
     * Matching is case-sensitive: "<BR>" is left alone, while "a<br/>b" becomes "a\nb".
     */
    private static final Pattern newLinePattern = Pattern.compile("[<{%]\\s*br\\s*/?[>}%]");

    public static String replaceBR(String s) {
        if (notEmpty(s)) {
            s = newLinePattern.matcher(s).replaceAll("\n");
        }
        return s;
    }

    /**
     * Adds a separator only when neither side already has one at the join. The child is checked
     * only if the parent lacks a trailing separator. On a Unix separator, "/a" + "b" gives "/a/b",
     * "/a/" + "b" gives "/a/b", and "/a/" + "/b" keeps both separators as "/a//b".
     */
    public static String join(String parentFile, String addedFile) {
        boolean parentEnd = false;
        {
            int l = parentFile.length();
            if (l > 0 && parentFile.charAt(l - 1) == File.separatorChar)
                parentEnd = true;
        }
        boolean childStart = false;
        if (!parentEnd) {
            if (addedFile.length() > 0 && addedFile.charAt(0) == File.separatorChar)
                childStart = true;
        }
        if (parentEnd || childStart)
            return parentFile + addedFile;
        else
            return parentFile + File.separatorChar + addedFile;
    }

    /**
     * Keeps the trailing separator: "/a/b.txt" gives "/a/", while a bare name with no separator
     * gives "".
     */
    public static String getPath(String path) {
        int index = path.lastIndexOf(File.separatorChar);
        if (index >= 0) {
            return path.substring(0, index + 1);
        } else
            return "";
    }

    /**
     * Returns everything after the last separator. "/a/b.txt" gives "b.txt", a path ending in a
     * separator gives "", and a name without separators is returned as is.
     */
    public static String getFilePart(String path) {
        int index = path.lastIndexOf(File.separatorChar);
        if (index >= 0)
            path = path.substring(index + 1);
        return path;
    }

    public static boolean unboxBoolean(Boolean b, boolean defaultValue) {
        return b != null ? b : defaultValue;
    }

    public static String persianNumber(int i) {
        return persianNumber(String.valueOf(i));
    }

    private static final char[] persianNumbers = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};

    /**
     * The char array is copied only when the first ASCII digit is found, so input without digits
     * comes back as the same instance. Each '0'..'9' maps by offset into the table, so "v12" keeps
     * 'v' and turns '1' and '2' into the table's entries at indexes 1 and 2.
     */
    public static String persianNumber(String number) {
        if (number == null)
            return null;
        boolean modified = false;
        char[] chars = null;
        int length = number.length();
        for (int i = 0; i < length; ++i) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                if (!modified) {
                    chars = number.toCharArray();
                    modified = true;
                }
                chars[i] = persianNumbers[c - '0'];
            }
        }
        if (modified)
            return new String(chars);
        else
            return number;
    }

    public static Integer unboxInteger(Integer value, int defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * applyDimension multiplies dp by the display density, and the cast truncates: 10dp at density
     * 1.5 gives 15, and 3dp gives 4.5, which becomes 4.
     */
    public static int dpToPx(float dp, Context context) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return (int) px;
    }

    public static String noNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Uses the system display metrics instead of a context, and truncates: 5px at density 2 gives
     * 2.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    public static String unboxString(
            String value,
            String defaultValue)
    {
        return value != null ? value : defaultValue;
    }

    public static class Files {

        /**
         * Appends the platform separator only when it is missing, so "/a" becomes "/a/" and "/a/"
         * is unchanged.
         */
        public static String trailWithSeparator(String path)
        {
            if(!path.endsWith(File.separator))
                path += File.separator;
            return path;
        }

    }

    public static class Urls {

        public static String trailWithSlash(String url)
        {
            if(url != null && !url.endsWith("/"))
                url += "/";
            return url;
        }

        public static String replaceFileToUrl(String fileName)
        {
            return fileName != null ? fileName.replace(File.separatorChar, '/') : null;
        }

    }

    public static class Math {

        /**
         * A null result is replaced by the next element even when that element is also null; later
         * nulls are skipped. For (null, 3, 7, null), res goes from null to 3, then to 7, and the
         * method returns 7.
         */
        public static int max(Integer... numbers)
        {
            int length = numbers.length;
            Integer res = numbers[0];
            for (int i = 1; i < length; i++) {
                if(res == null ||
                        (numbers[i] != null && numbers[i] > res))
                    res = numbers[i];
            }
            return res;
        }

    }

    public static class Arrays {

        /**
         * Compares element by element after checking for the same reference and equal lengths. Two
         * nulls at the same index count as equal, so {"a", null} equals {"a", null}, while {"a"}
         * and {"a", null} differ by length.
         */
        public static boolean equals(String[] a, String[] b)
        {
            if (a == b) return true;
            if (a == null || b == null) return false;

            int length = a.length;
            if (b.length != length) return false;

            for (int i=0; i<length; i++) {
                if(a[i] == null) {
                    if(b[i] != null)
                        return false;
                } else {
                    if(!a[i].equals(b[i]))
                        return false;
                }
            }
            return true;
        }

        public static boolean notEquals(String[] a, String[] b) {
            return !equals(a, b);
        }

    }

}
