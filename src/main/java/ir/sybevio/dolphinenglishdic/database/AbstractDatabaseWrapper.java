/*
 * Opens Realm databases for one dictionary. The dictionary database is encrypted, and a subclass
 * supplies its file name for each dictionary. The notes database is not encrypted and is named
 * after the dictionary. Dictionary configurations are built only when first needed and cached by
 * file name, with the key derived through SecClass.getKey. The notes Realm is kept as one shared
 * instance until closeNotesRealm drops it.
 */
package ir.sybevio.dolphinenglishdic.database;

import android.content.Context;
import android.support.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import ir.sybevio.database.DicModules;
import ir.sybevio.database.DicVersion;
import ir.sybevio.dolphinenglishdic.Dictionaries;
import ir.sybevio.dolphinenglishdic.database.models.NoteModules;

import java.io.File;
import java.util.HashMap;

// decrypt database and keep it and its config. database must open to use
public abstract class AbstractDatabaseWrapper {
    private static final String TAG       = "DatabaseWrapper";
    protected static final String NOTE_PREFIX  = "notes_";
    protected static final String NOTES_EXTENSION  = ".db";

    private Dictionaries dictionary;
    /**
     * One RealmConfiguration per dictionary file name, so the key is derived only on the first
     * successful open of that file.
     */
    private HashMap<String,RealmConfiguration> configs;
    private Context context;
    private Realm notesRealm;
    private boolean fileExist;


    public AbstractDatabaseWrapper(@NonNull Context context, @NonNull Dictionaries dictionary){
        this.context = context;
        this.dictionary = dictionary;
        this.configs = new HashMap<>();
        // Checked once here and never refreshed, while getDatabaseRealm rechecks the file on every
        // call. Because getFilenames runs from this constructor, a subclass implementation must
        // not depend on its own instance fields, which are not yet set at this point.
        this.fileExist = getFile().exists();
        notesRealm = null;
    }

    private File getFile(){
        // The subclass map must hold an entry for the dictionary, since a null child name makes
        // the File constructor throw NullPointerException.
        return new File( context.getFilesDir(), getFilenames().get(this.dictionary) );
    }

    public boolean isDatabaseFileExist(){
        return fileExist;
    }

    public Realm getDatabaseRealm() {
        File file = getFile();
        // A missing or zero-length file yields null instead of letting Realm create an empty
        // database.
        if ( !file.exists() || file.length() <= 0 )
            return null;

        String filename = getFilenames().get(this.dictionary);
        if ( !configs.containsKey( filename ) ) {
            byte[] key = SecClass.getKey(DicVersion.dbSalt, DicVersion.KEY_LEN, DicVersion.KEY_ADD);
            // Nothing is cached when key derivation fails, so the next call tries again.
            if ( key == null )
                return null;
            configs.put(filename, new RealmConfiguration.Builder().name( getFilenames().get(this.dictionary) )
                .encryptionKey(key).modules(new DicModules()).schemaVersion(DicVersion.VERSION).build() );
        }
        Realm realm = null;
        RealmConfiguration config = configs.get(filename);
        // Any open failure, such as a wrong key or a schema mismatch, is printed and becomes a
        // null return. Each non-null Realm is a separate reference that the caller has to close.
        try {
            realm = Realm.getInstance( config );
        } catch ( Exception ex ){
            ex.printStackTrace();
        }
        return realm;
    }

    public Realm getNotesRealm() {
        if (notesRealm != null && !notesRealm.isClosed())
            return notesRealm;
        String filename = getNotesFilename(dictionary);
        if ( filename == null )
            return notesRealm;
        // With deleteRealmIfMigrationNeeded, a change to the notes schema wipes the existing notes
        // instead of failing.
        notesRealm = Realm.getInstance( (new RealmConfiguration.Builder()).name(filename)
                        .modules(new NoteModules()).deleteRealmIfMigrationNeeded().build() );
        return notesRealm;
    }

    public String getNotesFilename (Dictionaries dictionary){
        // For a dictionary whose value is "EN" this gives "notes_en.db".
        return (dictionary == null) ? null : NOTE_PREFIX.concat(dictionary.getValue().toLowerCase()).concat(NOTES_EXTENSION);
    }

    public void closeNotesRealm(){
        if ( notesRealm != null ){
            try {
                notesRealm.close();
            } catch ( Exception ex ){}
            // Cleared even if close threw, so the next getNotesRealm opens a fresh instance.
            notesRealm = null;
        }
    }

    protected abstract HashMap<Dictionaries, String> getFilenames();

    public Dictionaries getDictionary(){
        return this.dictionary;
    }


}
