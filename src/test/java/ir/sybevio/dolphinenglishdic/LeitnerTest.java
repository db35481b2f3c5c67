/*
 * Robolectric tests of making a Leitner card from the word page of abend. LeitnerStandIn.install
 * provides the provider that receives decks, cards and audio; the last test begins without it. On
 * the WordFragment the add button is pressed twice: the first press enters select mode with one
 * checkable row per meaning, example and phrase group, and the second queries the decks on a
 * worker thread and shows them in a MaterialDialog. Confirming a deck writes one card and leaves
 * select mode. When the app or its decks are missing, dialogs send the user to a download or a
 * store page instead.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import ir.sybevio.DictionaryFixture;
import io.realm.Realm;

import ir.sybevio.MainActivity;
import ir.sybevio.WordFragment;
import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.database.DicExample;
import ir.sybevio.database.DicItem;
import ir.sybevio.germandic.R;
import ir.sybevio.leitner.LeitnerProvider;
import ir.sybevio.leitner.LeitnerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: a card for the Leitner app, made on the word page. */
@RunWith(RobolectricTestRunner.class)
public class LeitnerTest {
    /**
     * Set by openAbend or directly by a test, and read afterwards for strings, the action bar and
     * the fragment manager.
     */
    private MainActivity main;

    private WordFragment openAbend() throws Exception {
        // The fixture dictionary must be installed before the activity is built so that showWord
        // can find abend.
        DictionaryFixture.install(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showWord("abend");
        idle();
        return (WordFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void idle() {
        // Runs only what is queued on the main looper. Worker-thread results are therefore waited
        // for separately, in dialogAfterQuery.
        shadowOf(getMainLooper()).idle();
    }

    private void pressAdd(WordFragment page) {
        // The same button both enters select mode and, when pressed again, sends the chosen rows,
        // so the tests press it in pairs.
        page.getView().findViewById(R.id.add_to_leitner_button).performClick();
        idle();
    }

    /** The dialog shown once the deck query (a loader on a worker thread) has answered. */
    private static MaterialDialog dialogAfterQuery(Dialog before) throws InterruptedException {
        Dialog dialog = before;
        // Polls at most 500 times with 10 ms sleeps, about five seconds, idling each time so the
        // loader's result reaches the main thread. It stops at the first dialog that is not
        // before: null accepts any dialog, while passing an earlier dialog waits for a new one. On
        // timeout it returns whatever was last seen.
        for (int i = 0; i < 500 && dialog == before; i++) {
            Thread.sleep(10);
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        return (MaterialDialog) dialog;
    }

    @Test
    public void chosenMeaningPhrasesAndVoiceGoToThePickedDeck() throws Exception {
        LeitnerProvider leitner = LeitnerStandIn.install();
        leitner.addDeck("Nomen");
        String verbs = leitner.addDeck("Verben");
        WordFragment page = openAbend();
        pressAdd(page);
        assertTrue(page.isLeitnerSelectMode());
        assertEquals(main.getString(R.string.leitner_mode_title), main.getSupportActionBar().getTitle().toString());
        // Rows: each meaning followed by its examples, then the phrases header and its phrases.
        ViewGroup rows = page.getView().findViewById(R.id.checkboxContainer);
        // The five rows are the first meaning, its example, the second meaning, the phrases header
        // and the phrase row.
        assertEquals(5, rows.getChildCount());
        rows.getChildAt(0).performClick();
        rows.getChildAt(3).performClick();
        for (int i = 0; i < 5; i++)
            assertEquals(i != 2, ((CheckedTextView) rows.getChildAt(i)).isChecked());

        pressAdd(page);
        MaterialDialog decks = dialogAfterQuery(null);
        assertEquals(Arrays.asList("Nomen", "Verben"), decks.getItems());
        // The second item is Verben, so the selected index becomes 1.
        decks.getRecyclerView().getChildAt(1).performClick();
        assertEquals(1, decks.getSelectedIndex());
        decks.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        ContentValues card = leitner.getCards().get(0);
        // The card is filed under the id that addDeck returned for Verben.
        assertEquals(verbs, card.getAsString("deckid"));
        assertTrue(card.getAsString("front").contains("abend"));
        String back = card.getAsString("back");
        // The back holds the chosen meaning, its example and every phrase, but not the unchosen
        // second meaning.
        for (String chosen : new String[]{"عصر", "Guten Abend", "عصر بخیر", "zu Abend essen", "شام خوردن"})
            assertTrue(back, back.contains(chosen));
        assertFalse(back, back.contains("شب"));
        assertNotNull(card.getAsByteArray("keycode"));
        // The audio saved under id 1 is the fixture's audio for abend's voice.
        assertArrayEquals(DictionaryFixture.AUDIO, leitner.getAudio(1));
        assertFalse(page.isLeitnerSelectMode());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.words_content).getVisibility());

        // On the German-German page the card gets the German meaning.
        shadowOf(main).clickMenuItem(R.id.action_switch);
        idle();
        page = (WordFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        pressAdd(page);
        // No rows are clicked here, and the card still carries the German meaning of the
        // German-German page.
        pressAdd(page);
        // The earlier dialog is passed so that the wait returns only a newly shown deck list.
        decks = dialogAfterQuery(decks);
        decks.getRecyclerView().getChildAt(0).performClick();
        decks.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(2, leitner.getCards().size());
        back = leitner.getCards().get(1).getAsString("back");
        assertTrue(back, back.contains("Tageszeit vor der Nacht"));
    }

    @Test
    public void anExampleChosenWithoutItsMeaningIsNotPutUnderTheMeaningBeforeIt() throws Exception {
        LeitnerProvider leitner = LeitnerStandIn.install();
        leitner.addDeck("Nomen");
        Context app = RuntimeEnvironment.getApplication();
        DictionaryFixture.install(app);
        // abend's second meaning gets an example; the file keeps its time, so it is not hashed again
        File data = new File(app.getFilesDir(), DatabaseWrapper.DIC_DB);
        long modified = data.lastModified();
        // Opens the installed dictionary directly and appends an example to abend's second meaning
        // inside a transaction. It is closed before the activity opens the file.
        Realm realm = new DatabaseWrapper(app, Dictionaries.GERMAN_TO_FARSI).getDatabaseRealm();
        realm.beginTransaction();
        DicExample night = realm.createObject(DicExample.class);
        night.setExample("Gute Nacht");
        realm.where(DicItem.class).equalTo("word", "abend").findFirst().getMeanings().get(1).getExamples().add(night);
        realm.commitTransaction();
        realm.close();
        data.setLastModified(modified);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showWord("abend");
        idle();
        WordFragment page = (WordFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        pressAdd(page);
        // Rows: عصر, its example, شب (left unchecked), its example Gute Nacht, the phrases.
        ViewGroup rows = page.getView().findViewById(R.id.checkboxContainer);
        rows.getChildAt(0).performClick();
        // Row 3 is the new example; its meaning in row 2 stays unchecked.
        rows.getChildAt(3).performClick();
        pressAdd(page);
        MaterialDialog decks = dialogAfterQuery(null);
        decks.getRecyclerView().getChildAt(0).performClick();
        decks.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        String back = leitner.getCards().get(0).getAsString("back");
        // Gute Nacht is the example of its own group, not a second example of عصر.
        assertTrue(back, back.contains("[2-example1]• Gute Nacht"));
    }

    @Test
    public void withoutTheAppOrItsDecksTheUserIsSentToThem() throws Exception {
        // No LeitnerStandIn is installed yet, so pressing add shows the not-found dialog without
        // entering select mode.
        WordFragment page = openAbend();
        pressAdd(page);
        MaterialDialog notFound = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.leitner_not_found_title), notFound.getTitleView().getText().toString());
        assertFalse(page.isLeitnerSelectMode());
        // Its positive button queues a download whose first request is for
        // BuildConfig.LEITNER_APK_URL.
        notFound.getActionButton(DialogAction.POSITIVE).performClick();
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(BuildConfig.LEITNER_APK_URL, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        // From here the provider exists but holds no decks.
        LeitnerStandIn.install();
        pressAdd(page);
        pressAdd(page);
        // After the two presses, the no-decks dialog is the first dialog shown after notFound.
        MaterialDialog noDecks = dialogAfterQuery(notFound);
        assertEquals("لایتنر", noDecks.getTitleView().getText().toString());
        // Its positive button opens the store page of the Leitner app.
        noDecks.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=ir.sybevio.leitner", shadowOf(main).getNextStartedActivity().getDataString());
        // Back leaves select mode first and keeps the page.
        main.onBackPressed();
        assertFalse(page.isLeitnerSelectMode());
        assertEquals(page, main.getSupportFragmentManager().findFragmentById(R.id.container));
    }
}
