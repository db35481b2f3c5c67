/*
 * Robolectric tests of the download pages and DownloadProductService against local HTTP servers;
 * the server and served folder come from WithBackEnd. Each test starts the service by hand with
 * the intent from DictionaryFixture.startedDownload and waits with waitFor until the page or the
 * product records change. The tests cover a full download handed to the hasher, a download
 * finishing after its page stopped, and a stopped, queued download followed by a file whose
 * contents differ. The controller is kept in a field so that the @After method always destroys the
 * service.
 */
package ir.sybevio.dolphinenglishdic.download;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import ir.sybevio.DictionaryFixture;
import ir.sybevio.WithBackEnd;
import ir.sybevio.HasherFragment;
import ir.sybevio.MainActivity;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.connect.MD5;
import ir.sybevio.inside.sharedlibs.connect.User;
import ir.sybevio.products.ProductModel3;
import ir.sybevio.products.Products3;
import ir.sybevio.products.Products3Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static ir.sybevio.DictionaryFixture.page;
import static ir.sybevio.DictionaryFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the download pages, DownloadProductService against a server, stop and a bad file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends WithBackEnd {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null when a test never built the service. Otherwise stopService destroys it after the test,
     * even one that failed midway.
     */
    private ServiceController<DownloadProductService> service;

    @After
    public void stopService() {
        if (service != null)
            service.destroy();
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Idles after the click so the page change or dialog it posted is in place before the next
        // check.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void boughtDictionaryIsDownloadedCheckedAndHandedToTheHasher() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // the hasher waits
        // Puts the fixture's server files in the folder that the WithBackEnd server serves.
        for (File f : DictionaryFixture.serverFiles(app).listFiles())
            Files.copy(f.toPath(), new File(served, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        String session = server.addUser(DictionaryFixture.USER, "secret");
        server.recordPurchase(DictionaryFixture.USER, DictionaryFixture.KEY);
        // The user is registered, has bought the fixture key and is logged in by session, so the
        // app opens on the bought product's start page.
        new User(app).logBySession(DictionaryFixture.USER, session);
        DictionaryFixture.bindDownloader(app);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.action_button) != null); // bought: the start page
        click(main, R.id.action_button);
        assertTrue(((CheckBox) main.findViewById(R.id.choose_data)).isChecked());
        // The first click opens the choose page with the data box checked, and the second starts
        // the download.
        click(main, R.id.action_button);
        ProgressBar progress = main.findViewById(R.id.downloading_progress);
        TextView percent = main.findViewById(R.id.downloading_percent);
        // startCommand(0, 1) delivers the download intent with start id 1.
        service = Robolectric.buildService(DownloadProductService.class, DictionaryFixture.startedDownload(app)).create().startCommand(0, 1);
        waitFor(() -> page(main) instanceof HasherFragment);

        assertEquals(100, progress.getProgress());
        assertEquals(main.getString(R.string.products_info_percent, "100"), percent.getText().toString());
        Products3 products = new Products3();
        ProductModel3 dictionary = products.getProductByPID("DEDIC");
        // Three files are recorded as downloaded, in the same order as the latest list. Each must
        // match the served copy by MD5 and leave no ".dl" file behind.
        assertEquals(3, dictionary.getDownloaded().size());
        for (int i = 0; i < 3; i++) {
            String name = dictionary.getLatest().get(i).getFilename();
            assertEquals(name, dictionary.getDownloaded().get(i).getFilename());
            File file = AppBase.getExistingFile(name);
            assertEquals(MD5.calculateMD5(new File(served, name)), MD5.calculateMD5(file));
            assertFalse(new File(file.getPath() + ".dl").exists());
        }
        products.release();
    }

    @Test
    public void aDownloadEndingAfterItsPageWasLeftIsStillSaved() throws Exception {
        DictionaryFixture.install(app); // the files are all there: the download only checks them
        // The base URL points at a local port; since every file is already present, nothing needs
        // to be fetched from it.
        app.getSharedPreferences("settings", 0).edit().putString("url_base", "http://127.0.0.1/").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().startDownload();
        shadowOf(getMainLooper()).idle();
        controller.pause().stop(); // the user leaves the downloading page
        Realm realm = Products3Realm.getRealm();
        ProductModel3 dictionary = realm.where(ProductModel3.class).equalTo("pid", "DEDIC").findFirst();
        realm.beginTransaction();
        // Clearing the downloaded list lets the test see the service fill it again to three with
        // the page stopped.
        dictionary.getDownloaded().deleteAllFromRealm();
        realm.commitTransaction();

        service = Robolectric.buildService(DownloadProductService.class, DictionaryFixture.startedDownload(app)).create().startCommand(0, 1);
        // dictionary is a managed Realm object, so its list shows the service's writes. The Realm
        // is closed only after the wait for that reason.
        waitFor(() -> dictionary.getDownloaded().size() == 3);
        realm.close();
    }

    @Test
    public void stopAndAFileWithOtherContentsEndOnTheChoosePage() throws Exception {
        DictionaryFixture.install(app);
        DictionaryFixture.bindDownloader(app);
        File pack = AppBase.getExistingFile("audio.pack");
        final byte[] good = Files.readAllBytes(pack.toPath()), other = good.clone();
        // The copy has the same length and differs only in its first byte; the increment wraps if
        // that byte is at its maximum.
        other[0]++;
        // A one-element array lets the handler serve whatever is put there later, such as the good
        // bytes.
        final byte[][] serving = {other};
        // asked opens at the first request. gate holds every response until it is opened, so a
        // download stays in flight for as long as needed.
        final CountDownLatch asked = new CountDownLatch(1), gate = new CountDownLatch(1);
        final AtomicInteger requests = new AtomicInteger();
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            requests.incrementAndGet();
            asked.countDown();
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, serving[0].length);
            exchange.getResponseBody().write(serving[0]);
            exchange.close();
        });
        files.start();
        // 5 << 20 is 5,242,880 bytes, the total size that the choose page shows once the download
        // stops.
        app.getSharedPreferences("settings", 0).edit().putLong("total_size", 5 << 20)
                .putString("url_base", "http://127.0.0.1:" + files.getAddress().getPort() + "/").commit();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With audio.pack deleted, the download has to fetch it from the local server.
        pack.delete();
        main.startDownload();
        shadowOf(getMainLooper()).idle();

        // Another product is downloading; this one waits in the queue when its page stops it.
        Intent dedic = DictionaryFixture.startedDownload(app);
        service = Robolectric.buildService(DownloadProductService.class, dedic).create();
        // Product X is started first with start id 1 and takes the worker. DEDIC, sent next with
        // start id 2, waits behind it.
        service.get().onStartCommand(new Intent(dedic).putExtra(DownloadProductService.ARG_PID, "X")
                .putStringArrayListExtra(DownloadProductService.ARG_FILES, new ArrayList<>(Collections.singletonList("x.bin"))), 0, 1);
        service.get().onStartCommand(dedic, 0, 2);
        // Waits until a request reaches the server, which then blocks on the gate.
        waitFor(() -> asked.getCount() == 0);
        click(main, R.id.action_button);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(main.getString(R.string.choose_data_item, "۵.۰"), ((CheckBox) main.findViewById(R.id.choose_data)).getText().toString());
        assertFalse(DownloadProductService.isActiveFor("DEDIC"));
        assertFalse(service.get().getServiceHandler().hasMessages(2)); // out of the queue
        assertTrue(DownloadProductService.isActiveFor("X"));
        // X's request is still blocked on the gate, so cancelling ends it before any bytes arrive.
        DownloadProductService.cancelDownload("X");
        waitFor(() -> !DownloadProductService.isActiveFor("X"));

        // Downloaded with the right size but other contents: an error, and the file is not kept.
        gate.countDown();
        main.startDownload();
        shadowOf(getMainLooper()).idle();
        service.get().onStartCommand(DictionaryFixture.startedDownload(app), 0, 3);
        waitFor(() -> main.findViewById(R.id.choose_data) != null);
        assertEquals("خطا در هنگام دانلود فایلها", ShadowToast.getTextOfLatestToast());
        // The altered file is neither kept nor reported as present.
        assertNull(AppBase.getExistingFile("audio.pack"));

        // The next try fetches the file again, and with the good file served the download ends.
        serving[0] = good;
        int before = requests.get();
        // Paused tasks keep the page on HasherFragment long enough to check it.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // the hasher waits
        click(main, R.id.action_button);
        service.get().onStartCommand(DictionaryFixture.startedDownload(app), 0, 4);
        waitFor(() -> page(main) instanceof HasherFragment);
        // More requests than before show that the file was fetched again rather than reused.
        assertTrue(requests.get() > before);
        files.stop(0);
    }
}
