package ir.sybevio.dolphinenglishdic.database;

import android.app.Application;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;

import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.database.DicItem;
import ir.sybevio.database.DicModules;
import ir.sybevio.database.DicVersion;
import ir.sybevio.dolphinenglishdic.Dictionaries;
import ir.sybevio.dolphinenglishdic.database.models.NoteItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseWrapperTest {
    private static final Dictionaries DE_FA = Dictionaries.GERMAN_TO_FARSI;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Realm.init(app);
    }

    private List<String> words(DicWrapper dic, String query, boolean contains) {
        List<String> words = new ArrayList<>();
        for (RealmModel item : dic.getSearched(query, contains, DE_FA)) {
            words.add(dic.getWordPart(item));
        }
        return words;
    }

    @Test
    public void searchByPrefixOrContainsIgnoresCaseAndSorts() {
        DicVersion.dbSalt = new byte[]{1, 2, 3};
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder().name(DatabaseWrapper.DIC_DB)
                .modules(new DicModules()).schemaVersion(6).build());
        realm.beginTransaction();
        int id = 1;
        for (String word : new String[]{"abend", "Kabel", "Aber", "Zahl", "Abbau"}) {
            realm.createObject(DicItem.class, id++).setWord(word);
        }
        realm.commitTransaction();
        realm.close();

        DicWrapper dic = new DicWrapper(new DatabaseWrapper(app, DE_FA));
        assertEquals(Arrays.asList("Abbau", "abend", "Aber"), words(dic, "AB", false));
        assertEquals(Arrays.asList("Abbau", "abend", "Aber", "Kabel"), words(dic, "aB", true));
    }

    // As the word page saves a note: keyed by the entry ID in the notes Realm, found again once reopened.
    @Test
    public void savedNoteIsFoundAgainAfterReopen() {
        DatabaseWrapper db = new DatabaseWrapper(app, DE_FA);
        Realm notes = db.getNotesRealm();
        notes.beginTransaction();
        NoteItem note = notes.createObject(NoteItem.class, 7);
        notes.commitTransaction();
        final List<String> shown = new ArrayList<>();
        note.addChangeListener(new RealmChangeListener<NoteItem>() {
            @Override
            public void onChange(NoteItem changed) {
                shown.add(changed.getContent());
            }
        });
        notes.beginTransaction();
        note.setContent("der Abend");
        notes.commitTransaction();
        db.closeNotesRealm();

        assertEquals(Arrays.asList("der Abend"), shown);
        assertFalse(note.isValid());
        NoteItem found = new DatabaseWrapper(app, DE_FA).getNotesRealm().where(NoteItem.class).equalTo("ID", 7).findFirst();
        assertEquals("der Abend", found.getContent());
    }
}
