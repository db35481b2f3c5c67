/*
 * Answers content-provider queries of the form dic/<segment>. The segment is decrypted with a key
 * built when the class loads, lowercased, and looked up first in PERSIAN_F and then in
 * ENGLISH_OXFORD. Each hit is styled into a row of word, header, definition and language. A
 * dictionary whose files fail their checks adds an error marker row instead, and if no rows
 * result, a single not-found marker row is returned. Insert, update, delete and getType only
 * return null or -1.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ir.sybevio.Current;
import ir.sybevio.DicStyler;
import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.database.DicItem;
import ir.sybevio.dolphinenglishdic.database.DicWrapper;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.Loge;
import ir.sybevio.inside.sharedlibs.connect.EncImp;

import java.io.File;
import java.io.FileNotFoundException;

public class DictionaryProvider extends ContentProvider {

    public static final int DIC_WORD = 100;
    public static final int DIC_AUDIO = 200;

    public static final String PROVIDER_NAME = "ir.sybevio.dolphinenglishdic";
    public static final String SHARED_FILES_PREF = "files";

    public static final String PROVIDER_DIC_QUERY = "dic";
    public static final String PROVIDER_AUDIO_QUERY = "aud";

    protected static final String COLUMN_WORD = "word";
    protected static final String COLUMN_HEADER = "header";
    protected static final String COLUMN_DEFINITION = "definition";
    protected static final String COLUMN_LANGUAGE = "language";
    private static final String NOT_FOUND = "{notfound}";
    private static final String DIC_ERROR = "{dicerror}";

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(PROVIDER_NAME, PROVIDER_DIC_QUERY + "/*", DIC_WORD);
        URI_MATCHER.addURI(PROVIDER_NAME, PROVIDER_AUDIO_QUERY + "/*", DIC_AUDIO);
    }
    /**
     * The key bytes are computed at class load. Each byte first becomes the sum of the two before
     * it, in wrapping byte arithmetic. A second pass, run left to right, then adds to each byte
     * except the last its successor's first-pass value. The result goes to EncImp.getKeyFromSalt
     * in query.
     */
    protected static byte[] key = new byte[16];

    static {
        key[0] = 1;
        key[1] = 3;
        for (int i = 2; i < 16; i++) {
            key[i] = (byte) (key[i - 1] + key[i - 2]);
        }

        for (int i = 0; i < 15; i++) {
            key[i] += key[i + 1];
        }
    }

    private Context context;

    public DictionaryProvider() {
    }

    @Override
    public boolean onCreate() {
        // AppBase is initialized here because checkFile reads files and preferences through it;
        // the stored context is passed to each DatabaseWrapper.
        context = getContext();
        AppBase.initFromContentProvider(context);
        return false;
    }

    @NonNull
    protected UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    @Nullable
    public String getType(Uri uri) {
        return null;
    }

    @Override
    @Nullable
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Loge.v(this, uri.toString());

        UriMatcher uriMatcher = getUriMatcher();

        switch (uriMatcher.match(uri)) {
            case DIC_WORD:
                // The last path segment is ciphertext. A segment that decrypts to an empty result
                // gives a null cursor rather than a not-found row.
                String word = uri.getLastPathSegment();

                word = EncImp.decrypt(word, EncImp.getKeyFromSalt(key));

                if ($.empty(word))
                    return null;

                word = word.toLowerCase();
                Loge.v(this, word);
                MatrixCursor matrixCursor = new MatrixCursor(new String[] {COLUMN_WORD, COLUMN_HEADER, COLUMN_DEFINITION, COLUMN_LANGUAGE});

                // The order of these calls sets the row order: PERSIAN_F rows come before
                // ENGLISH_OXFORD rows, and both calls append to the same cursor.
                query(word, Dictionaries.PERSIAN_F, matrixCursor);
                query(word, Dictionaries.ENGLISH_OXFORD, matrixCursor);

                // Error rows count here, so the not-found marker appears only when both
                // dictionaries passed their checks and neither one had the word.
                if (matrixCursor.getCount() <= 0) {
                    return getNotFoundCursor(matrixCursor);
                }

                return matrixCursor;
            case DIC_AUDIO:
                break;
        }

        return null;
    }

    protected Cursor getNotFoundCursor(MatrixCursor matrixCursor) {
        matrixCursor.addRow(new Object[] {NOT_FOUND, NOT_FOUND, NOT_FOUND, NOT_FOUND});
        return matrixCursor;
    }

    protected Cursor getDicErrorCursor(MatrixCursor matrixCursor) {
        matrixCursor.addRow(new Object[] {DIC_ERROR, DIC_ERROR, DIC_ERROR, DIC_ERROR});
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return -1;
    }

    /**
     * Both the shared file check and this dictionary's own database file must pass.
     */
    protected boolean checkDatabase(@NonNull DatabaseWrapper dbWrapper) {
        boolean dbFiles = checkDatabaseFiles();
        return dbFiles && dbWrapper.isDatabaseFileExist();
    }

    /**
     * Appends at most one row to matrixCursor: an error marker when the database checks fail,
     * otherwise the styled entry if the word exists. The URI query above does not use the return
     * value.
     */
    protected Cursor query(String word, Dictionaries dictionary, MatrixCursor matrixCursor) {

        DatabaseWrapper dbWrapper = new DatabaseWrapper(context, dictionary);
        if (!checkDatabase(dbWrapper))
            return getDicErrorCursor(matrixCursor);
        DicWrapper wrapper = new DicWrapper(dbWrapper);
        DicItem item = (DicItem) wrapper.getByWord(word, dictionary);

        if (item != null) {
            // Dictionaries does not override toString, so the language column holds the constant's
            // name, for example "ENGLISH_OXFORD".
            String language = dictionary.toString();
            DicStyler styler = new DicStyler(item, dictionary);

            matrixCursor.addRow(new Object[] {word, styler.header(), styler.style(), language});
            wrapper.close();
            return matrixCursor;
        }

        wrapper.close();
        return null;
    }

    @Override
    @Nullable
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return super.openFile(uri, mode);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return -1;
    }

    /**
     * Both indexed files must exist, have exactly the lengths listed in Current.SIZES, and be
     * flagged true under their file names in the "files" preferences. If any of these is missing,
     * including the app context, the result is false.
     */
    protected boolean checkFile(int file1_index, int file2_index) {

        File file1 = AppBase.getExistingFile(Current.FILES[file1_index]);
        File file2 = AppBase.getExistingFile(Current.FILES[file2_index]);

        if (file1 == null || file2 == null) return false;

        if (file1.length() != Current.SIZES[file1_index])
            return false;

        if (file2.length() != Current.SIZES[file2_index])
            return false;

        if (AppBase.getAppContext() == null) return false;

        SharedPreferences sharedPref = AppBase.getAppContext().getSharedPreferences(SHARED_FILES_PREF,
                Context.MODE_PRIVATE);
        boolean file1_prep = sharedPref.getBoolean(Current.FILES[file1_index], false);
        boolean file2_prep = sharedPref.getBoolean(Current.FILES[file2_index], false);

        return file1_prep && file2_prep;
    }

    /**
     * Every dictionary checks the same first two entries of Current.FILES.
     */
    protected boolean checkDatabaseFiles() {
        return checkFile(0, 1);
    }
}
