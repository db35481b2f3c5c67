/*
 * Drives MainActivity over a dictionary installed by DictionaryFixture to check the word page,
 * per-entry notes and pronunciation. The helpers read the fragment in R.id.container, find list
 * rows by their item text, open words, tap points in the content text and press side-menu
 * counters; most of them idle the main looper after acting, so results can be read at once. The
 * tests depend on entries in the fixture dictionary, among them "abend", "abendessen", the two
 * entries of "bank", and Persian entries. Unlike the other test classes, it does not extend
 * WithBackEnd.
 */
package ir.sybevio;

import android.app.Application;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import co.moonmonkeylabs.realmrecyclerview.RealmRecyclerView;

import io.realm.Realm;

import ir.sybevio.dolphinenglishdic.Dictionaries;
import ir.sybevio.dolphinenglishdic.database.DicWrapper;
import ir.sybevio.dolphinenglishdic.database.models.NoteItem;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.helpers.TextViewPosition;
import ir.sybevio.products.ProductFile3;
import ir.sybevio.products.ProductModel3;
import ir.sybevio.products.Products3Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 (word page), 9 (notes) and 10 (pronunciation), from the launcher's word list. */
@RunWith(RobolectricTestRunner.class)
public class WordPageTest {
    /**
     * The Robolectric application of the running test. It is set as a field initialiser, so each
     * test instance gets its own.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds MainActivity through setup() and idles the main looper, so the launcher's list is
     * laid out before rows are looked up.
     */
    private static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The view of whatever fragment is now in the container, so it follows each page change.
     */
    private static View page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /**
     * The cast holds only while the word page is the fragment in the container.
     */
    private static WordFragment word(MainActivity main) {
        return (WordFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) page(main).findViewById(id)).getText().toString();
    }

    /**
     * Only rows already laid out as RecyclerView children are searched, and the loop has no bound,
     * so the word must be among them for it to return.
     */
    private static View row(MainActivity main, String word) {
        RealmRecyclerView list = page(main).findViewById(R.id.recycler);
        for (int i = 0; ; i++) {
            View row = list.getRecycleView().getChildAt(i);
            if (((TextView) row.findViewById(R.id.item)).getText().toString().equals(word))
                return row;
        }
    }

    /**
     * The row's button opens the word; the idle lets the page change take effect before the caller
     * reads it.
     */
    private static void openFromList(MainActivity main, String word) {
        row(main, word).findViewById(R.id.button).performClick();
        idle();
    }

    /**
     * A finger put on word in the page's content: the host's text layout does not place glyphs
     * as a device does, so the point is searched where the layout has one of the word's letters.
     */
    private static void tap(MainActivity main, String word) {
        // The first occurrence of word gives the start offset. For ".", content that begins with
        // "1. " gives start 1, so only offset 1, the period of the entry number, is accepted.
        TextView content = page(main).findViewById(R.id.words_content);
        int start = content.getText().toString().indexOf(word);
        TextViewPosition position = new TextViewPosition(content);
        // The scan goes row by row, stepping every second pixel. At each point the layout's offset
        // is read, and the first point whose offset falls in [start, start + length) gets a down
        // and then an up event, 10 ms apart.
        for (int y = 0; y < content.getHeight(); y += 2) {
            for (int x = 0; x < content.getWidth(); x += 2) {
                int at = position.getOffsetForPosition(x, y);
                if (at >= start && at < start + word.length()) {
                    content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                    content.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
                    idle();
                    return;
                }
            }
        }
        // Reached only when no scanned point lies on one of the word's characters.
        fail("no place to tap " + word);
    }

    /**
     * The items of side_menu are the entry counters. Their visibility shows how many entries the
     * word has, and the disabled one is the entry on show.
     */
    private static Menu sideMenu(MainActivity main) {
        return ((ActionMenuView) main.findViewById(R.id.side_menu)).getMenu();
    }

    /** Presses the side counter of the second entry. */
    private static void secondEntry(MainActivity main) {
        ((ActionMenuView) main.findViewById(R.id.side_menu)).getChildAt(1).performClick();
        idle();
    }

    /**
     * Checks a two-meaning entry, switching the dictionary language and back, taps on text, the
     * counters of a word with two entries, and a Persian entry.
     */
    @Test
    public void wordPageShowsEntriesGermanMeaningAndTappedWords() throws IOException {
        DictionaryFixture.install(app);
        MainActivity main = launch();
        openFromList(main, "abend");
        assertEquals("abend der", text(main, R.id.words_header));
        String content = text(main, R.id.words_content);
        // (?s) lets .* run across line breaks. Each numbered meaning is followed by its German
        // example and that example's translation.
        assertTrue(content, content.matches("(?s)1\\. عصر\nGuten Abend\nعصر بخیر\n.*2\\. شب\n.*zu Abend essen\nشام خوردن.*"));

        // action_switch turns the page to German-to-German with that entry's German definition,
        // and a second press brings back the first view.
        shadowOf(main).clickMenuItem(R.id.action_switch);
        idle();
        assertEquals(Dictionaries.GERMAN_TO_GERMAN, word(main).getLanguage());
        assertEquals("Tageszeit vor der Nacht", text(main, R.id.words_content));
        shadowOf(main).clickMenuItem(R.id.action_switch);
        idle();
        assertTrue(text(main, R.id.words_content).startsWith("1. عصر"));

        tap(main, "."); // no word there: the page stays
        assertEquals("abend der", text(main, R.id.words_header));
        // Tapping a word the dictionary lacks puts it in the header followed by word_not_found,
        // and hides the notes for that page.
        tap(main, "Guten");
        assertEquals("Guten\n\n" + main.getString(R.string.word_not_found), text(main, R.id.words_header));
        assertEquals(View.GONE, page(main).findViewById(R.id.notes_container).getVisibility());

        // Two entries of one word: a counter each, the shown one disabled, the other opens its entry.
        main.showWord("bank");
        idle();
        Menu counters = sideMenu(main);
        // Item 1 visible and item 2 hidden means exactly two counters; item 0, the shown entry, is
        // disabled.
        assertTrue(counters.getItem(1).isVisible() && !counters.getItem(2).isVisible());
        assertFalse(counters.getItem(0).isEnabled());
        assertTrue(text(main, R.id.words_content).startsWith("1. نیمکت"));
        secondEntry(main);
        assertTrue(text(main, R.id.words_content).startsWith("1. بانک"));
        // After moving to the second entry, the enabled state swaps: item 0 can now be pressed and
        // item 1 cannot.
        assertTrue(sideMenu(main).getItem(0).isEnabled() && !sideMenu(main).getItem(1).isEnabled());

        // A Persian entry (opened by id, as its list row does) lists its German words, no switch.
        main.switchLanguage(Dictionaries.FARSI_TO_GERMAN); // the list's switch
        DicWrapper persian = main.getDicWrapper(Dictionaries.FARSI_TO_GERMAN);
        // The id is the one getIDPart gives from the word lookup, and showWord must accept it,
        // returning true.
        assertTrue(main.showWord(persian.getIDPart(persian.getByWord("شام", Dictionaries.FARSI_TO_GERMAN))));
        idle();
        // A Persian entry hides action_switch; its content lists German words.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_switch).isVisible());
        assertTrue(text(main, R.id.words_content).startsWith("1. abendessen"));
    }

    /**
     * The note field on the current word page.
     */
    private static EditText note(MainActivity main) {
        return page(main).findViewById(R.id.note_edit);
    }

    /**
     * Notes are saved by the save button and by losing focus, stored per entry id, kept across
     * activity instances, and kept apart between languages.
     */
    @Test
    public void eachEntryKeepsItsOwnNote() throws IOException {
        DictionaryFixture.install(app);
        // The controller is kept so this activity can be paused, stopped and destroyed before a
        // fresh launch reads the notes back.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = first.get();
        main.showWord("bank");
        idle();
        // The save button is visible only once the note field has focus.
        note(main).requestFocus();
        View save = page(main).findViewById(R.id.save_button);
        assertEquals(View.VISIBLE, save.getVisibility());
        note(main).setText("Sitzbank");
        save.performClick();
        idle();
        secondEntry(main);
        // The second entry starts with an empty note, so the first entry's note did not carry
        // over.
        assertEquals("", note(main).getText().toString());
        note(main).requestFocus();
        note(main).setText("Geldinstitut");
        note(main).clearFocus(); // leaving the field saves too
        // getItemsIDS lists the entries in the order the counters show, so ids[0] and ids[1] are
        // the rows to look up in the notes Realm.
        int[] ids = word(main).getItemsIDS();
        Realm notes = main.getCurrentDatabase().getNotesRealm();
        assertEquals("Sitzbank", notes.where(NoteItem.class).equalTo("ID", ids[0]).findFirst().getContent());
        assertEquals("Geldinstitut", notes.where(NoteItem.class).equalTo("ID", ids[1]).findFirst().getContent());
        first.pause().stop().destroy();

        main = launch();
        main.showWord("bank");
        idle();
        assertEquals("Sitzbank", note(main).getText().toString());
        secondEntry(main);
        assertEquals("Geldinstitut", note(main).getText().toString());

        // A Persian entry keeps its own note, apart from the German entry of the same number.
        main.switchLanguage(Dictionaries.FARSI_TO_GERMAN);
        DicWrapper persian = main.getDicWrapper(Dictionaries.FARSI_TO_GERMAN);
        int night = persian.getIDPart(persian.getByWord("شب", Dictionaries.FARSI_TO_GERMAN));
        // The Persian entry has the same id number as the first German entry, so the steps that
        // follow show that notes are kept apart per language, not only per id.
        assertEquals(ids[0], night);
        main.showWord(night);
        idle();
        assertEquals("", note(main).getText().toString());
        note(main).requestFocus();
        note(main).setText("Nacht");
        page(main).findViewById(R.id.save_button).performClick();
        idle();
        // Opening bank in German-to-Persian shows the first German note unchanged after the
        // Persian note was saved.
        main.showWord("bank", true, true, Dictionaries.GERMAN_TO_FARSI);
        idle();
        assertEquals("Sitzbank", note(main).getText().toString());
    }

    @Test
    public void recordedVoicePlaysAndRobotSpeaksWordsWithoutOne() throws IOException {
        // The host's player: it knows the media by the bytes at the offset the app hands it.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            byte[] media = new byte[DictionaryFixture.AUDIO.length];
            try {
                new FileInputStream(fd).getChannel().read(ByteBuffer.wrap(media), offset);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return new String(media);
        });
        // The recording is registered as 800 ms of media with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new String(DictionaryFixture.AUDIO)), new ShadowMediaPlayer.MediaInfo(800, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player the app creates is collected, so the test can count them and read their
        // state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DictionaryFixture.install(app);
        MainActivity main = launch();

        View withVoice = row(main, "abend"), without = row(main, "abendessen");
        // A word with a recording hides the robot voice, and a word without one hides the recorded
        // voice.
        assertEquals(View.GONE, ((View) withVoice.findViewById(R.id.talk_robot).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) without.findViewById(R.id.talk).getParent()).getVisibility());
        without.findViewById(R.id.talk_robot).performClick();
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The TextToSpeech shadow never calls its init listener by itself, so success is delivered
        // by hand before the spoken text is read.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("abendessen", speech.getLastSpokenText());
        assertEquals(Locale.GERMAN, speech.getCurrentLanguage());

        openFromList(main, "abend");
        page(main).findViewById(R.id.words_audio_container).findViewById(R.id.talk).performClick();
        idle();
        // One press on the word page must create exactly one player and start it.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void missingAudioAsksToDownloadAndYesOpensTheChoosePage() throws IOException {
        // Starts from a full install and then takes the audio away.
        DictionaryFixture.install(app);
        // Only the dictionary was chosen for download: no audio pack.
        Realm products = Products3Realm.getRealm();
        products.beginTransaction();
        ProductModel3 dictionary = products.where(ProductModel3.class).findFirst();
        // The audio files are taken out of the product's downloaded list and deleted from storage,
        // so the app sees the dictionary without its audio pack.
        dictionary.getDownloaded().removeIf((ProductFile3 file) -> file.getFilename().startsWith("audio"));
        products.commitTransaction();
        products.close();
        AppBase.getExistingFile("audio.pack").delete();
        AppBase.getExistingFile("audio.pdb").delete();
        MainActivity main = launch();
        // The download menu item is visible, since not every file is downloaded.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_download).isVisible());

        // Pressing talk without audio asks to download it, and the positive answer opens the page
        // that holds choose_data.
        row(main, "abend").findViewById(R.id.talk).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialogs_ask_to_download_audio_header), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(page(main).findViewById(R.id.choose_data).isShown());
    }
}
