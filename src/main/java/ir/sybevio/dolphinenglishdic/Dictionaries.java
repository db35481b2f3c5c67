/*
 * Names the dictionaries with a string value and a 1-based index that is separate from ordinal().
 * fromString matches the value ignoring case and returns null for null or unknown text; for
 * example, "persian_f" gives PERSIAN_F.
 */
package ir.sybevio.dolphinenglishdic;

public enum Dictionaries {
    ENGLISH_OXFORD("ENGLISH_OXFORD", 1),
    PERSIAN_F("PERSIAN_F", 2),
    GERMAN_TO_FARSI("GERMAN_TO_FARSI", 3),
    GERMAN_TO_GERMAN("GERMAN_TO_GERMAN", 4),
    FARSI_TO_GERMAN("FARSI_TO_GERMAN", 5);

    String value;
    int index;

    Dictionaries(String val, int ind) {
        value = val;
        index = ind;
    }

    public String getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    public static Dictionaries fromString(String text) {
        if (text != null) {
            for (Dictionaries dictionary : Dictionaries.values()) {
                if (text.equalsIgnoreCase(dictionary.value)) {
                    return dictionary;
                }
            }
        }
        return null;
    }
}
