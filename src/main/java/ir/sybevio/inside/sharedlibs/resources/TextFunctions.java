/*
 * Applies named text transforms to one string in the order given, for placeholder function lists.
 * Unknown names are skipped. The numeric transforms print the parse error and leave text that is
 * not an integer unchanged.
 */
package ir.sybevio.inside.sharedlibs.resources;

import ir.sybevio.inside.sharedlibs.$;

public class TextFunctions {
    /**
     * Each function sees the previous result, so order matters: 'plus,convert_to_alphabet' on '2'
     * gives 'c', while 'convert_to_alphabet,plus' gives 'b'. A null text is returned as is.
     */
    public static String runFunctions(String text, String[] funcs) {
        if (funcs == null || funcs.length == 0 || text == null) {
            return text;
        }

        String str = text;
        int len = funcs.length;

        for (int i = 0; i < len; i++) {
            // String switch is case-sensitive, so 'Upper' matches no case.
            switch (funcs[i]) {
                case "uppercase":
                case "upper":
                    // Uses the device's default locale, so results can differ between locales, for
                    // example for dotted and dotless i in Turkish.
                    str = str.toUpperCase();
                    break;

                case "lowercase":
                case "lower":
                    str = str.toLowerCase();
                    break;

                case "underlined":
                case "space_to_underscore":
                    str = str.replace(" ", "_");
                    break;

                case "no_space":
                case "nospace":
                    str = str.replace(" ", "");
                    break;

                // For example, rock'n/roll becomes rock_n_roll.
                case "sanitize_underscore":
                    str = str.replace("'", "_")
                            .replace("/", "_")
                            .replace("\\", "_");
                    break;

                case "persian_num":
                    str = $.persianNumber(str);
                    break;

                case "plus":
                    try {
                        // '41' becomes '42'. parseInt accepts a leading sign, and
                        // Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
                        int number = Integer.parseInt(str);

                        str = String.valueOf(++number);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    break;

                case "minus":
                    try {
                        int number = Integer.parseInt(str);

                        // '0' becomes '-1', and Integer.MIN_VALUE wraps to Integer.MAX_VALUE.
                        str = String.valueOf(--number);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    break;

                case "german_clean":
                    // Lower-case letters only, so capitals such as Ö stay. The ß replacement runs
                    // first, so 'müßig' becomes 'muessig'.
                    str = str.replace("ß", "ss")
                            .replace("ö", "oe")
                            .replace("ä", "ae")
                            .replace("ü", "ue");
                    break;

                case "french_clean":
                    // Lower-case letters only. æ and œ become two letters, so 'cœur' becomes
                    // 'coeur'.
                    str = str.replace("ç", "c")

                            .replace("ù", "u")
                            .replace("û", "u")
                            .replace("ü", "u")

                            .replace("à", "a")
                            .replace("â", "a")

                            .replace("æ", "ae")
                            .replace("œ", "oe")

                            .replace("é", "e")
                            .replace("è", "e")
                            .replace("ê", "e")
                            .replace("ë", "e")

                            .replace("ï", "i")
                            .replace("î", "i")

                            .replace("ô", "o");
                    break;

                // Maps 1 to "a" through 26 to "z"; any other number is left as is.
                case "convert_to_alphabet":

                    try {
                        int number = Integer.parseInt(str);
                        String letter = getCharForNumber(number);
                        if (letter != null) {
                            str = letter;
                        }

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }

        return str;
    }

    private static String getCharForNumber(int number) {
        // 97 is 'a', so number = 3 gives "c".
        if (number > 0 && number < 27) {
            return String.valueOf((char) (number + 97 - 1));
        }

        return null;
    }
}
