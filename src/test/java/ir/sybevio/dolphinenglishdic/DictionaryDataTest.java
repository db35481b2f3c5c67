/*
 * Robolectric tests of the dictionary data: lookups through the content provider with encrypted
 * words, and a dictionary built by the Creator activity from the sample database. Both tests
 * install the fixture dictionary and clear DicVersion.dbSalt, so the salt has to be derived again
 * as in a new process. The provider test goes through ask, which encrypts the word the way a
 * client would and flattens each returned row to text. The Creator test runs the build inline,
 * checks that the database key never reached the log, then copies the built file over the
 * installed dictionary and reads it back through DicWrapper.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import ir.sybevio.Creator;
import ir.sybevio.DictionaryFixture;
import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.database.DicFaToDe;
import ir.sybevio.database.DicItem;
import ir.sybevio.database.DicMeaningItem;
import ir.sybevio.database.DicVersion;
import ir.sybevio.dolphinenglishdic.database.DicWrapper;
import ir.sybevio.dolphinenglishdic.database.SecClass;
import ir.sybevio.dolphinenglishdic.database.models.DicString;
import ir.sybevio.inside.sharedlibs.connect.EncImp;
import ir.sybevio.inside.sharedlibs.connect.MCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DictionaryDataTest {
    /**
     * The Robolectric application; its files folder holds the installed dictionary that the
     * provider and DatabaseWrapper open.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The rows the provider answers for word, each as word|language|definition. */
    private List<String> ask(String word) {
        // The word is encrypted with a key from EncImp.getKeyFromSalt over DictionaryProvider.key,
        // the same way a client codes it. A null word sends "zz" so that the provider gets a path
        // segment it cannot decode.
        String coded = word == null ? "zz" : EncImp.encrypt(word, EncImp.getKeyFromSalt(DictionaryProvider.key));
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://ir.sybevio.germandic.provider/dic/" + coded), null, null, null, null);
        // A null cursor means the provider gave no answer at all, which the null-word case
        // expects.
        if (cursor == null)
            return null;
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext())
            rows.add(cursor.getString(0) + "|" + cursor.getString(3) + "|" + cursor.getString(2));
        cursor.close();
        return rows;
    }

    @Test
    public void providerAnswersEncryptedWordsFromTheInstalledDictionary() throws Exception {
        DictionaryFixture.install(app);
        DicVersion.dbSalt = null; // a fresh process: the salt comes from the bought product's key

        // abend gives two rows in a fixed order: the German-to-Farsi entry first, then the
        // German-to-German one.
        List<String> rows = ask("abend");
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("abend|GERMAN_TO_FARSI|") && rows.get(0).contains("عصر"));
        assertTrue(rows.get(1), rows.get(1).startsWith("abend|GERMAN_TO_GERMAN|") && rows.get(1).contains("Tageszeit vor der Nacht"));
        // A word missing from the dictionary still gives one row, with {notfound} in every column,
        // rather than an empty cursor.
        assertEquals(Arrays.asList("{notfound}|{notfound}|{notfound}"), ask("tisch"));
        // each lookup closes the dictionary it opened
        assertEquals(0, Realm.getGlobalInstanceCount(new RealmConfiguration.Builder().name(DatabaseWrapper.DIC_DB).build()));
        assertNull(ask(null)); // not a coded word

        new File(app.getFilesDir(), DatabaseWrapper.DIC_DB).delete();
        // With the file gone, the provider still answers one row per dictionary direction, two in
        // all, but with {dicerror} in every column.
        assertEquals(Arrays.asList("{dicerror}|{dicerror}|{dicerror}", "{dicerror}|{dicerror}|{dicerror}"), ask("abend"));
    }

    /**
     * Maps each item to its text while keeping the order, so list comparisons also check order. A
     * DicMeaningItem gives its meaning, and any other item is cast to DicString, so an item of
     * another type throws ClassCastException.
     */
    private static List<String> values(List<?> items) {
        List<String> values = new ArrayList<>();
        for (Object item : items)
            values.add(item instanceof DicMeaningItem ? ((DicMeaningItem) item).getMeaning() : ((DicString) item).getValue());
        return values;
    }

    @Test
    public void creatorBuildsTheDictionaryFromTheSampleDatabase() throws Exception {
        DictionaryFixture.install(app); // a bought product
        DicVersion.dbSalt = null; // a fresh process
        File built = new File(app.getFilesDir(), "german.realm");
        built.delete();
        // Running AsyncTask work inline means the build started by the click has finished once the
        // main looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupActivity(Creator.class).findViewById(R.id.fab).performClick();
        shadowOf(getMainLooper()).idle();
        // The key is recomputed the same way the database key is made, from dbSalt, KEY_LEN and
        // KEY_ADD, and hex-encoded as it would look in a log line. Every log message is then
        // searched for it.
        String key = MCrypt.bytesToHex(SecClass.getKey(DicVersion.dbSalt, DicVersion.KEY_LEN, DicVersion.KEY_ADD));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) // the database key stays out of the log
            assertFalse(item.tag, String.valueOf(item.msg).contains(key));

        // The built file replaces the installed dictionary under DIC_DB so that DatabaseWrapper
        // opens it. REPLACE_EXISTING is needed because the fixture already put a file there.
        Files.copy(built.toPath(), new File(app.getFilesDir(), DatabaseWrapper.DIC_DB).toPath(), StandardCopyOption.REPLACE_EXISTING);
        DicWrapper dic = new DicWrapper(new DatabaseWrapper(app, Dictionaries.GERMAN_TO_FARSI));
        DicItem abend = (DicItem) dic.getByWord("abend", null);
        assertTrue(abend.isPremium());
        assertEquals("der", abend.getMeta());
        assertEquals(Arrays.asList("عصر", "شب"), values(abend.getMeanings()));
        assertEquals("Guten Abend", abend.getMeanings().get(0).getExamples().get(0).getExample());
        assertEquals("شام خوردن", abend.getPhrases().get(0).getPersian());
        assertEquals("abend", abend.getVoice());
        assertEquals("Tageszeit vor der Nacht", abend.getDeMeaningText());
        // An uppercase query still returns both entries for the word.
        assertEquals(2, dic.getListByWord("BANK", null).size());
        // In the Farsi-to-German direction a Farsi word maps back to the German words that carry
        // it as a meaning.
        RealmList<DicString> germans = ((DicFaToDe) dic.getByWord("شام", Dictionaries.FARSI_TO_GERMAN)).getGermans();
        assertEquals(Arrays.asList("abendessen"), values(germans));

        // the sample's "haus": twice in the premium table (the later row wins premium and meta, meanings merge)
        // and once in loghatname, which only adds words not seen before
        DicItem haus = (DicItem) dic.getByWord("haus", null);
        assertFalse(haus.isPremium());
        assertEquals("n.", haus.getMeta());
        assertEquals(Arrays.asList("خانه", "منزل"), values(haus.getMeanings()));
        assertEquals(Arrays.asList("haus"), values(((DicFaToDe) dic.getByWord("خانه", Dictionaries.FARSI_TO_GERMAN)).getGermans()));
        // getByWord returns null for a word that has no entry in that direction rather than
        // throwing.
        assertNull(dic.getByWord("کاشانه", Dictionaries.FARSI_TO_GERMAN));
    }
}
