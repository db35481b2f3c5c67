/*
 * Checks the start-up step that hashes the downloaded files. When a file's time stamp differs from
 * the stored one, MainActivity shows HasherFragment. The hashing task's background work is held in
 * a paused executor until hash() releases it, so the page can be checked before the result.
 * Matching contents restart the activity onto the list; changed contents send it to fetching
 * again.
 */
package ir.sybevio;

import android.app.Application;
import android.content.Intent;

import io.realm.Realm;
import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.dolphinenglishdic.MainListFragment;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.products.ProductFile3;
import ir.sybevio.products.ProductModel3;
import ir.sybevio.products.Products3Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static ir.sybevio.DictionaryFixture.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: hashing the downloaded files, then the list or the purchase page. */
@RunWith(RobolectricTestRunner.class)
public class CheckFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** HasherTask's background work waits for hash(). */
    private final PausedExecutorService background = new PausedExecutorService();

    /**
     * Each test's AsyncTasks are routed to its own paused executor, so nothing hashes until hash()
     * is called.
     */
    @Before
    public void holdBackgroundWork() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private void hash() {
        // Runs the held background work, then idles the main looper so the task's result is
        // delivered on the main thread.
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private static MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /** What the hasher stored for a file. */
    private static ProductFile3 hashed(String name) {
        // Takes the first product's current-files row with the given name. copyFromRealm makes a
        // copy that is still readable after the Realm is closed.
        Realm realm = Products3Realm.getRealm();
        ProductFile3 row = realm.copyFromRealm(realm.where(ProductModel3.class).findFirst().getCurrent()
                .where().equalTo("filename", name).findFirst());
        realm.close();
        return row;
    }

    @Test
    public void hasherHashesTheFilesThenStartsOverOnTheListOrFetchesAgain() throws Exception {
        DictionaryFixture.install(app);
        File data = AppBase.getExistingFile(DatabaseWrapper.DIC_DB);
        data.setLastModified(data.lastModified() - 60000); // touched, same content
        MainActivity main = start(null);
        // The time stamp no longer matches the stored one, so the hasher page shows first.
        assertTrue(page(main) instanceof HasherFragment);
        hash();
        assertTrue(main.isFinishing());
        // Equal contents only update the stored time stamp. The activity finishes and restarts
        // MainActivity, which now opens on the list.
        assertEquals(data.lastModified(), hashed(DatabaseWrapper.DIC_DB).getModified());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(page(start(restart)) instanceof MainListFragment);

        // Other contents than were downloaded: hashed, then the purchase page to fetch again.
        Files.write(AppBase.getExistingFile("audio.pack").toPath(), "The quick brown fox jumps over the lazy dog".getBytes("UTF-8"));
        main = start(null);
        assertTrue(page(main) instanceof HasherFragment);
        hash();
        // Contents that differ from the download send the user to the fetching page. The stored
        // hash is now the one of the text written above, not the one install recorded.
        assertTrue(page(main) instanceof FetchingFragment);
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", hashed("audio.pack").getHash());
    }
}
