package ir.sybevio.dolphinenglishdic.download;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;
import ir.sybevio.DictionaryFixture;
import ir.sybevio.inside.sharedlibs.connect.MD5;
import ir.sybevio.inside.sharedlibs.connect.User;
import ir.sybevio.products.Products3;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Test
    public void serviceFetchesEveryFile() throws Exception {
        File files = Files.createTempDirectory("backend").toFile();
        Files.write(new File(files, "data.db").toPath(), "dictionary".getBytes());
        BackendServer server = new BackendServer(0, files);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        String hash = MD5.calculateMD5(new File(files, "data.db")).toUpperCase();
        Intent intent = new Intent(app, DownloadProductService.class)
                .putExtra(DownloadProductService.ARG_PID, "DEDIC")
                .putExtra(DownloadProductService.ARG_URL_BASE, "http://" + server.getDomain() + "/products/DEDIC/")
                .putStringArrayListExtra(DownloadProductService.ARG_FILES, new ArrayList<>(Arrays.asList("data.db")))
                .putStringArrayListExtra(DownloadProductService.ARG_HASHES, new ArrayList<>(Arrays.asList(hash)))
                .putExtra(DownloadProductService.ARG_SIZES, new ArrayList<>(Arrays.asList(10L)))
                .putIntegerArrayListExtra(DownloadProductService.ARG_VERSIONS, new ArrayList<>(Arrays.asList(1)))
                .putExtra(DownloadProductService.ARG_TOTAL_SIZE, 10L);
        DictionaryFixture.bindDownloader(app);
        Robolectric.buildService(DownloadProductService.class, intent).create().startCommand(0, 1);
        File out = new File(app.getFilesDir(), "data.db");
        for (int i = 0; i < 500 && !out.exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        assertTrue(out.exists());
        server.stop();
    }
}
