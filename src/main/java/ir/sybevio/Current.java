/*
 * Holds the German dictionary bundle's constants and a fixed ICurrent implementation. The
 * constants cover the default and available dictionaries, bundle file names with their hashes and
 * sizes, the audio pack name and the bundle paths. The ICurrent methods return constant values:
 * application ID 2, an empty static product array, false for every product install query, and a
 * no-op install. toggle alternates between the German-to-Farsi and German-to-German dictionaries.
 */
package ir.sybevio;

import android.content.Context;

import ir.sybevio.dolphinenglishdic.Dictionaries;
import ir.sybevio.inside.sharedlibs.connect.ICurrent;
import ir.sybevio.inside.sharedlibs.connect.Product;

import java.util.ArrayList;
import java.util.List;

public class Current implements ICurrent {
    public static final int INDEX_OXFORD = 0;
    public static final int INDEX_PERSIAN = 1;
    public static final String SETTINGS_LATEST_VERSION = "dedic_version";
    /**
     * The file pack name that DicSound opens for audio lookups.
     */
    public static final String AUDIO_FILE = "audio";
    public static final String DL_URL_BASE = "http://dictionary-vendor.example/products/DEDIC/";
    public static final String BUNDLE = "DEDIC";

    /**
     * DEFAULT_DICTIONARY and GERMAN_TO_FARSI_DICTIONARY hold the same enum value.
     */
    public static final Dictionaries DEFAULT_DICTIONARY = Dictionaries.GERMAN_TO_FARSI;
    public static final Dictionaries ORIGINAL_DICTIONARY = Dictionaries.GERMAN_TO_GERMAN;
    public static final Dictionaries GERMAN_TO_FARSI_DICTIONARY = Dictionaries.GERMAN_TO_FARSI;
    public static final Dictionaries FARSI_TO_GERMAN_DICTIONARY = Dictionaries.FARSI_TO_GERMAN;

    public static final String rootPath = "bundles/DEDIC/";

    /**
     * A public, mutable list that is filled once by the static block below.
     */
    public static final List<Dictionaries> LANGUAGES = new ArrayList<>();

    static {
        // The insertion order sets the list order: GERMAN_TO_FARSI, then GERMAN_TO_GERMAN, then
        // FARSI_TO_GERMAN.
        LANGUAGES.add(GERMAN_TO_FARSI_DICTIONARY);
        LANGUAGES.add(Dictionaries.GERMAN_TO_GERMAN);
        LANGUAGES.add(Dictionaries.FARSI_TO_GERMAN);
    }

    @Override
    public int getApplicationID() {
        return 2;
    }

    @Override
    public void install(Context context) {
    }

    @Override
    public boolean shouldNewProductBeInstalled(String productName) {
        // Always false, whatever productName is, so no product is ever reported as needing
        // installation.
        return false;
    }

    @Override
    public Product[] getStaticProducts() {
        return new Product[0];
    }

    public static final String[] FILES = {"oxford.db", "database.db", "audio.pack", "audio.pdb"};
    public static final String[] HASHES =
            new String[]{"859EF9AC8B85ED777C7197BBD8C4052F",
                    "A02CBE8785539EF1C4C5356F7441DB74",
                    "70E045BF1368621D747839E22FD4673D",
                    "B398A9F3560C4AC5CA4667DF5CFDFEFB",
                    "C08BA471CC4C703BEB5719EF311F1F11",
                    "3483813BDD682EF37F2B1A5D43DF73A7"};
    public static final int[] SIZES = {38342656, 21303296, 184459210, 2134016, 204254981, 1998848};

    /**
     * Only the two German-source dictionaries swap with each other, and every other value falls to
     * the default branch. Example: FARSI_TO_GERMAN returns GERMAN_TO_FARSI, and toggling again
     * gives GERMAN_TO_GERMAN.
     */
    public static Dictionaries toggle(Dictionaries current) {
        switch (current) {
            case GERMAN_TO_GERMAN:
                return Dictionaries.GERMAN_TO_FARSI;
            case GERMAN_TO_FARSI:
                return Dictionaries.GERMAN_TO_GERMAN;
            default:
                return Dictionaries.GERMAN_TO_FARSI;
        }
    }
}
