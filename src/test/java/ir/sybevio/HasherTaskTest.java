package ir.sybevio;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.products.Products3;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HasherTaskTest {

    @Test
    public void reportsTheMd5OfEachFileAndAnEmptyHashForAnEmptyOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppBase.init(app, "ir.sybevio.germandic", null, null, null, false);
        Products3 products = new Products3();
        products.createNewProduct(new JSONObject().put("pid", "DEDIC"));
        products.release();
        try (FileOutputStream out = new FileOutputStream(AppBase.getWritableFile("fox.db"))) {
            out.write("The quick brown fox jumps over the lazy dog".getBytes("UTF-8"));
        }
        AppBase.getWritableFile("empty.db").createNewFile();
        final Map<String, String> hashes = new HashMap<>();
        HasherTask.HasherHost host = new HasherTask.HasherHost() {
            @Override
            public void onReceiveMD5(String name, String md5) {
                hashes.put(name, md5);
            }

            @Override
            public void onHasherFinished() {
            }
        };

        new HasherTask(host).execute("fox.db", "empty.db").get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("9e107d9d372bb6826bd81d3542a419d6", hashes.get("fox.db"));
        assertEquals("", hashes.get("empty.db"));
    }
}
