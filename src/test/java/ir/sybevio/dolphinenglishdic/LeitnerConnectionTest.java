package ir.sybevio.dolphinenglishdic;

import android.content.ContentValues;
import android.os.Looper;

import ir.sybevio.MainActivity;
import ir.sybevio.database.DicMeaningItem;
import ir.sybevio.leitner.LeitnerProvider;
import ir.sybevio.leitner.LeitnerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeitnerConnectionTest {
    @Test
    public void aWordWithTwoMeaningsGoesToTheChosenDeckWithItsAudio() throws Exception {
        LeitnerProvider leitner = LeitnerStandIn.install();
        leitner.addDeck("Nomen");
        String verbs = leitner.addDeck("Verben");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        final List<LeitnerDeckFetcher.LeitnerDeckItem> decks = new ArrayList<>();
        new LeitnerDeckFetcher(main, new LeitnerDeckFetcher.onLeitnerDeckQuery() {
            public void onLeitnerAppNotFound() {
            }

            public void onDecksQueryReceived(List<LeitnerDeckFetcher.LeitnerDeckItem> received) {
                decks.addAll(received);
            }

            public void onNoDecksFound() {
            }
        });
        // the loader queries on a worker thread and answers on the main looper
        for (int i = 0; i < 500 && decks.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, decks.size());
        LeitnerDeckFetcher.LeitnerDeckItem chosen = decks.get(1);
        assertEquals("Verben", chosen.title);

        List<DicLeitnerStyler.LeitnerDefinitions> meanings = new ArrayList<>();
        for (String text : new String[]{"رفتن", "کار کردن"}) {
            DicLeitnerStyler.LeitnerDefinitions definition = new DicLeitnerStyler.LeitnerDefinitions();
            definition.meaning = new DicMeaningItem();
            definition.meaning.setMeaning(text);
            meanings.add(definition);
        }
        DicLeitnerStyler styler = new DicLeitnerStyler(meanings);
        String front = styler.styleFrontCard("gehen", "ˈɡeːən");
        String back = styler.styleBackCard(null);
        byte[] audio = {1, 2, 3, 4};
        assertTrue(LeitnerConnection.insert(main.getContentResolver(), chosen.id, front, back, new ByteArrayInputStream(audio)));

        ContentValues card = leitner.getCards().get(0);
        assertEquals(verbs, card.getAsString("deckid"));
        assertEquals(front, card.getAsString("front"));
        assertTrue(card.getAsString("back").contains("رفتن") && card.getAsString("back").contains("کار کردن"));
        assertNotNull(card.getAsByteArray("keycode"));
        assertArrayEquals(audio, leitner.getAudio(1));
    }
}
