/*
 * Browses the installed fixture dictionary through MainActivity and checks what the user sees. It
 * reads the list's on-screen rows, opens a row's word page and goes back, switches the direction,
 * and searches from the toolbar. Every helper that changes the page idles the main looper so
 * fragment transactions and list layout settle before the next check.
 */
package ir.sybevio;

import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import co.moonmonkeylabs.realmrecyclerview.RealmRecyclerView;

import io.realm.Realm;
import ir.sybevio.database.DicItem;
import ir.sybevio.dolphinenglishdic.AbstractWordFragment;
import ir.sybevio.dolphinenglishdic.Dictionaries;
import ir.sybevio.dolphinenglishdic.MainListFragment;
import ir.sybevio.germandic.R;
import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.inside.sharedlibs.AppBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static ir.sybevio.DictionaryFixture.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: the word list in both directions, a row's word page, and search. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the main looper, delayed messages included, for 100 ms of virtual time.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static RecyclerView list(MainActivity main) {
        // RealmRecyclerView wraps a RecyclerView. The layout manager and child views belong to the
        // inner one that getRecycleView returns.
        return ((RealmRecyclerView) page(main).getView().findViewById(R.id.recycler)).getRecycleView();
    }

    /** The words of the rows on screen. */
    private static List<String> rows(MainActivity main) {
        // Only the child views laid out on screen are read, not the adapter's whole data.
        List<String> words = new ArrayList<>();
        RecyclerView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++)
            words.add(((TextView) list.getChildAt(i).findViewById(R.id.item)).getText().toString());
        return words;
    }

    /** Taps a row: its word's page. */
    private static void open(MainActivity main, int row) {
        View view = list(main).getChildAt(row);
        // The word is read before the tap, since the row's view may be gone once the word page
        // replaces the list. The opened page must show that same word.
        String word = ((TextView) view.findViewById(R.id.item)).getText().toString();
        view.findViewById(R.id.button).performClick();
        idle();
        assertEquals(word, ((AbstractWordFragment) page(main)).getWord());
    }

    private static int firstRow(MainActivity main) {
        // LinearLayoutManager gives RecyclerView.NO_POSITION (-1) when no row is fully visible.
        return ((LinearLayoutManager) list(main).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private static void back(MainActivity main) {
        // Back from a word page must restore the list page, not leave the activity.
        main.onBackPressed();
        idle();
        assertTrue(page(main) instanceof MainListFragment);
    }

    private static SearchView search(MainActivity main) {
        return (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    @Test
    public void listShowsBothDirectionsAndARowOpensItsWord() throws Exception {
        DictionaryFixture.install(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The German-to-Farsi list holds the fixture's two German words. abend is drawn in the
        // premium colour and abendessen in the plain one.
        assertEquals(Arrays.asList("abend", "abendessen"), rows(main));
        TextView abend = list(main).getChildAt(0).findViewById(R.id.item);
        TextView abendessen = list(main).getChildAt(1).findViewById(R.id.item);
        assertEquals(app.getResources().getColor(R.color.main_text_premium), abend.getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.main_text), abendessen.getCurrentTextColor());
        open(main, 1);
        back(main);
        assertEquals(Arrays.asList("abend", "abendessen"), rows(main));

        // The switch turns the list to Farsi to German, which holds one word. A word opened from
        // it keeps that direction.
        shadowOf(main).clickMenuItem(R.id.action_switch);
        idle();
        assertEquals(Dictionaries.FARSI_TO_GERMAN, main.getCurrentLanguage());
        assertEquals(Arrays.asList("انتها"), rows(main));
        open(main, 0);
        assertEquals(Dictionaries.FARSI_TO_GERMAN, ((AbstractWordFragment) page(main)).getLanguage());
        back(main);
        assertEquals(Arrays.asList("انتها"), rows(main));
    }

    /**
     * Searches with 40 extra rows, enough to scroll: first by prefix, then by contains once
     * inline_search is on. It checks that rotation keeps the query and resets the list to its top,
     * and that leaving a word page returns to the same scroll place.
     */
    @Test
    public void searchFiltersByPrefixOrContainsAndKeepsQueryAndPlace() throws Exception {
        DictionaryFixture.install(app);
        File data = AppBase.getExistingFile(DatabaseWrapper.DIC_DB);
        long hashed = data.lastModified();
        Realm dictionary = new DatabaseWrapper(app, Dictionaries.GERMAN_TO_FARSI).getDatabaseRealm();
        dictionary.beginTransaction();
        // Adds abendkleid10 to abendkleid49, with ids 110 to 149, all matching both searches
        // below.
        for (int i = 10; i < 50; i++)
            dictionary.createObject(DicItem.class, 100 + i).setWord("abendkleid" + i);
        dictionary.commitTransaction();
        dictionary.close();
        // Restoring the time stamp means the changed file still matches what install recorded, so
        // MainActivity goes straight to the list instead of the hasher page.
        data.setLastModified(hashed); // as installed: no new hashing
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = controller.get();
        search(main).setQuery("BAN", false);
        idle();
        // The upper-case prefix BAN matches both Bank and bank, so the prefix search ignores case.
        assertEquals(Arrays.asList("Bank", "bank"), rows(main));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("inline_search", true).commit();
        // With inline_search on, KLEID2 matches inside words. abendkleid20 to abendkleid29 match,
        // and abendkleid20 comes first.
        search(main).setQuery("KLEID2", false);
        idle();
        assertEquals("abendkleid20", rows(main).get(0));
        search(main).setQuery("LEID", false);
        // Rotation keeps the query; the list starts again at its top.
        controller.recreate();
        idle();
        main = controller.get();
        assertEquals("LEID", search(main).getQuery().toString());
        assertEquals("abendkleid10", rows(main).get(0));

        // Scrolling to row 30 moves the first fully visible row off 0, which gives a place that
        // opening a word and coming back must keep.
        list(main).scrollToPosition(30);
        idle();
        int place = firstRow(main);
        assertTrue(place > 0);
        open(main, 2);
        back(main);
        assertEquals("LEID", search(main).getQuery().toString());
        assertEquals(place, firstRow(main));
    }
}
