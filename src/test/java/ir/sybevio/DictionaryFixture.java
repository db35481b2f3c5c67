package ir.sybevio;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import io.realm.Realm;

import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.database.DicVersion;
import ir.sybevio.dolphinenglishdic.download.DownloadProductService;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.connect.MD5;
import ir.sybevio.inside.sharedlibs.connect.User;
import ir.sybevio.inside.sharedlibs.resources.filepack.FilePacker;
import ir.sybevio.inside.sharedlibs.settings.SettingsRealm;
import ir.sybevio.products.ProductFile3;
import ir.sybevio.products.ProductModel3;
import ir.sybevio.products.Products3Realm;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test data and the host's part, shared by the tests and the start harness: the dictionary
 * SpecialCreator builds from the sample db.db in the assets, the audio pack, the files the back end
 * serves, and the state of a user who has bought, downloaded and hashed the dictionary.
 */
public class DictionaryFixture {
    /** The product key the back end hands out; MainActivity turns it into the database salt. */
    public static final String KEY = "7a8a9";
    public static final String USER = "reader@mail.test";
    public static final byte[] AUDIO = "abend-audio".getBytes();

    /**
     * Runs SpecialCreator on the shipped sample db.db, as Creator does, with the salt of KEY;
     * returns german.realm.
     */
    public static File buildDictionary(Context context) {
        DicVersion.dbSalt = new byte[]{7, 8, 9};
        SpecialCreator.start(context);
        return new File(context.getFilesDir(), "german.realm");
    }

    /** audio.pack and audio.pdb in folder, holding sound/abend.aac. */
    public static void packAudio(File folder) throws IOException {
        File sound = File.createTempFile("abend", ".aac");
        Files.write(sound.toPath(), AUDIO);
        FilePacker packer = new FilePacker(folder, "audio");
        packer.prepare();
        packer.next(sound, "sound/abend.aac");
        packer.close();
    }

    /** The folder the back-end stand-in serves: data.db (the dictionary) and the audio pack. */
    public static File serverFiles(Context context) throws IOException {
        File folder = Files.createTempDirectory("backend").toFile();
        Files.copy(buildDictionary(context).toPath(), new File(folder, DatabaseWrapper.DIC_DB).toPath());
        packAudio(folder);
        return folder;
    }

    /**
     * A logged-in user who has bought, downloaded and hashed the dictionary, and whose update
     * check has run.
     */
    public static void install(Context context) throws IOException {
        File files = context.getFilesDir();
        Files.copy(buildDictionary(context).toPath(), new File(files, DatabaseWrapper.DIC_DB).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        packAudio(files);
        // audio.pack where a download puts it; audio.pdb stays beside data.db
        Files.move(new File(files, "audio.pack").toPath(), AppBase.getWritableFile("audio.pack").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        new User(context).logBySession(USER, "session");
        SettingsRealm.setOption(context, "dedic_version", "1.0.3");

        Realm realm = Products3Realm.getRealm();
        realm.beginTransaction();
        ProductModel3 dictionary = realm.createObject(ProductModel3.class, "DEDIC");
        dictionary.setKey(KEY);
        dictionary.setVersion(1);
        for (String name : new String[]{DatabaseWrapper.DIC_DB, "audio.pack", "audio.pdb"}) {
            File file = AppBase.getExistingFile(name);
            String hash = MD5.calculateMD5(file).toUpperCase();
            dictionary.getLatest().add(fileRow(realm, file, hash));
            dictionary.getDownloaded().add(fileRow(realm, file, hash));
            dictionary.getCurrent().add(fileRow(realm, file, hash));
        }
        realm.commitTransaction();
        realm.close();
    }

    private static ProductFile3 fileRow(Realm realm, File file, String hash) {
        ProductFile3 row = realm.createObject(ProductFile3.class);
        row.setFilename(file.getName());
        row.setHash(hash);
        row.setSize(file.length());
        row.setVersion(1);
        row.setModified(file.lastModified());
        return row;
    }

    /** The download the main activity asked for. */
    public static Intent startedDownload(Application app) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!DownloadProductService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The page in the main activity's container. */
    public static Fragment page(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Runs the main looper, delayed messages too, until done holds: FileDownloader and Volley
     * answer from their own threads.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.call());
    }

    /**
     * The host's part for FileDownloader: binding its download service answers with its binder.
     * Service and app share one JVM here, so they share FileDownloader's static report flow:
     * creating the service points it at the service; the app's first download points it back at
     * the app, but only once a run, so this does it for every test.
     */
    public static void bindDownloader(Application app) {
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind).create().get().onBind(bind));
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }
}
