package ir.sybevio.database;

import android.content.Context;
import android.support.annotation.NonNull;

import ir.sybevio.dolphinenglishdic.Dictionaries;
import ir.sybevio.dolphinenglishdic.database.AbstractDatabaseWrapper;

import java.util.HashMap;

/**
 * All three dictionary directions map to the same data.db file, so they share one database.
 * Persian entries are numbered apart from the German ones, so their notes have a file of their own.
 */
public class DatabaseWrapper extends AbstractDatabaseWrapper {

    public static final String DIC_DB = "data.db";
    private final static String NOTES = "notes_notes";
    private static final HashMap<Dictionaries, String> filenames;

    static {
        filenames = new HashMap<>();
        filenames.put(Dictionaries.GERMAN_TO_GERMAN, DIC_DB);
        filenames.put(Dictionaries.GERMAN_TO_FARSI, DIC_DB);
        filenames.put(Dictionaries.FARSI_TO_GERMAN, DIC_DB);
    }

    public DatabaseWrapper(@NonNull Context context, @NonNull Dictionaries language) {
        super(context, language);
    }

    @Override
    protected HashMap<Dictionaries, String> getFilenames() {
        return filenames;
    }

    @Override
    public String getNotesFilename(Dictionaries language) {
        return language == Dictionaries.FARSI_TO_GERMAN ? super.getNotesFilename(language) : NOTES;
    }
}
