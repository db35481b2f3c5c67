/*
 * Robolectric tests of file packs, the bundle file promotion that SplashActivity runs at start-up,
 * and the copy of an asset folder. A FilePacker or FilePackerZip is prepared, given files or zip
 * entries one by one and closed; FilePack then opens the result by folder and name and returns
 * each stored file by its packed name. The splash tests run its task inline or hold it back, to
 * check the file moves and that a splash opened later still finishes. The last tests cover
 * FileUtils.copyAssetFolder and registering a product listed without files.
 */
package ir.sybevio.inside.sharedlibs;

import android.app.Application;
import android.content.res.AssetManager;

import ir.sybevio.inside.sharedlibs.connect.Activation;
import ir.sybevio.inside.sharedlibs.connect.Product;
import ir.sybevio.inside.sharedlibs.resources.FileUtils;
import ir.sybevio.inside.sharedlibs.resources.filepack.FilePack;
import ir.sybevio.inside.sharedlibs.resources.filepack.FilePacker;
import ir.sybevio.inside.sharedlibs.resources.filepack.FilePackerZip;
import ir.sybevio.inside.sharedlibs.resources.filepack.PackedFileInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** File packs, the start-up copy and promotion of bundle files, and the asset copy under it. */
@RunWith(RobolectricTestRunner.class)
public class BundlesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Drains the stream into memory and decodes it with the default charset.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.copyStreams(in, out, true);
        return out.toString();
    }

    private static File write(File file, String text) throws Exception {
        // Parent folders are made first so that nested paths such as zips/ and bundles/DEDIC/ can
        // be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void packsReturnEachFileByName() throws Exception {
        File files = app.getFilesDir();
        FilePacker packer = new FilePacker(files, "data");
        packer.prepare();
        // The packed name can differ from the file's own name; lookups use the packed name.
        packer.next(write(new File(files, "a.txt"), "first"), "text/a.txt");
        packer.next(write(new File(files, "b.txt"), "second one"), "b.txt");
        packer.close();

        FilePack pack = new FilePack("", "data");
        assertEquals("first", read(pack.getFilePackedStream("text/a.txt")));
        FilePack.PackFileDescriptor b = pack.getFile("b.txt");
        // "first" takes bytes 0 to 4, so the second file starts at offset 5, and "second one" is
        // 10 bytes long.
        assertEquals(5, b.getOffset());
        assertEquals(10, b.getLength());
        assertEquals("second one", read(new PackedFileInputStream(b)));
        // An unknown name gives null from both lookups, while a missing pack makes the constructor
        // throw.
        assertNull(pack.getFile("c.txt"));
        assertNull(pack.getFilePackedStream("c.txt"));
        try {
            new FilePack("", "none");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // an index that cannot be read lists nothing
        write(new File(files, "bad.pdb"), "damaged");
        write(new File(files, "bad.pack"), "");
        // A damaged index with an empty data file gives a null list rather than an exception.
        assertNull(new FilePack("", "bad").getFilesList());

        // the same layout from a zip's file entries, folders named as in the zip
        File zip = new File(files, "zips/sounds.zip");
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The folder entry carries no data. Each file holds its own name, so reading it back
        // checks both the name mapping and the bytes.
        for (String name : new String[]{"sound/", "sound/x.aac", "y.aac"}) {
            out.putNextEntry(new ZipEntry(name));
            if (!name.endsWith("/"))
                out.write(name.getBytes());
        }
        out.close();
        FilePackerZip zipPacker = new FilePackerZip(app, "zips", "sounds");
        zipPacker.prepare();
        while (zipPacker.next()) ;
        zipPacker.close();
        FilePack sounds = new FilePack("zips", "sounds");
        assertEquals("sound/x.aac", read(sounds.getFilePackedStream("sound/x.aac")));
        assertEquals("y.aac", read(sounds.getFilePackedStream("y.aac")));
    }

    @Test
    public void splashPromotesUpdatedBundleFilesThenCloses() throws Exception {
        File bundle = new File(app.getFilesDir(), "bundles/DEDIC");
        // update.data.pack should replace data.pack, the empty update.audio.pack should vanish
        // without touching audio.pack, and the external update.notes.db should be renamed to
        // notes.db.
        File data = write(new File(bundle, "data.pack"), "old");
        File update = write(new File(bundle, "update.data.pack"), "new");
        File emptyUpdate = write(new File(bundle, "update.audio.pack"), "");
        File audio = write(new File(bundle, "audio.pack"), "kept");
        File external = write(new File(app.getExternalFilesDir(null), "bundles/DEDIC/update.notes.db"), "notes");

        // Running the task inline means the promotion is done once the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(getMainLooper()).idle();

        assertEquals("new", read(Files.newInputStream(data.toPath())));
        assertFalse(update.exists());
        assertFalse(emptyUpdate.exists());
        assertEquals("kept", read(Files.newInputStream(audio.toPath())));
        assertFalse(external.exists());
        assertTrue(new File(external.getParentFile(), "notes.db").exists());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashOpenedAgainAfterItsTaskEndedUnseenLaunchesTheApp() {
        // the splash is left and collected before its task has run
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are only collected here, so the task outlives the splash that started it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).create();
        // Only the weak reference is kept, so the destroyed splash can be collected.
        WeakReference<SplashActivity> gone = new WeakReference<>(left.destroy().get());
        left = null;
        shadowOf(getMainLooper()).idle();
        // Asks for collection up to 20 times, stopping as soon as the splash is gone.
        for (int i = 0; i < 20 && gone.get() != null; i++)
            System.gc();
        assertNull(gone.get());
        // Running the held task must not fail, although its splash no longer exists.
        tasks.get(0).run();
        shadowOf(getMainLooper()).idle(); // the task ends with no splash to close

        // A new splash opened afterwards finishes at once.
        assertTrue(Robolectric.setupActivity(SplashActivity.class).isFinishing());
    }

    // What Activation.copyFromAssets does for each static product folder (this app has none).
    @Test
    public void assetFolderIsCopiedWhole() throws Exception {
        AssetManager assets = app.getAssets();
        File to = new File(app.getFilesDir(), "iconify");
        // Every file in the iconify asset folder is copied into files/iconify and compared by
        // content.
        assertTrue(FileUtils.copyAssetFolder(assets, "iconify", to, false));
        for (String name : assets.list("iconify"))
            assertEquals(read(assets.open("iconify/" + name)), read(Files.newInputStream(new File(to, name).toPath())));

        // a file that cannot be written (a folder stands in its place) fails the copy
        File blocked = new File(app.getFilesDir(), "blocked");
        // A folder is made at the path of the first asset file, so the copy cannot write that file
        // and returns false.
        new File(blocked, assets.list("iconify")[0]).mkdirs();
        assertFalse(FileUtils.copyAssetFolder(assets, "iconify", blocked, true));
    }

    @Test
    public void aProductListedWithoutFilesIsRegistered() throws Exception {
        Product product = new Product(new JSONObject("{\"code\":\"5b6\",\"version\":1}"), "DEDIC");
        // A product with a code and version but no files is registered and returned as an equal
        // product.
        assertEquals(product, Activation.Builder(app).register(product));
    }
}
