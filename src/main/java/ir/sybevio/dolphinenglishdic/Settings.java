/*
 * Static configuration: replaceLocalhost returns its argument unchanged, and both flags are
 * compile-time constants.
 */
package ir.sybevio.dolphinenglishdic;

public class Settings {
    public static String replaceLocalhost(String url) {
        return url;
    }

    public static final boolean DEBUG_REPLACE_LOCALHOST = false;

    public static class Production {
        public static final boolean FORCE_USING_INTERNAL_FOR_PDB = true;
    }
}
