package ir.sybevio.dolphinenglishdic.database;

import android.app.Application;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import ir.sybevio.database.DatabaseWrapper;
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
