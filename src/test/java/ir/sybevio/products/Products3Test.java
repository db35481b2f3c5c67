package ir.sybevio.products;

import android.app.Application;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Products3Test {
    private static final String GET_BOUGHT = "{\"result\":\"ok\",\"pid\":\"DEDIC\",\"version\":3,\"key\":\"k1\","
            + "\"url\":\"http://127.0.0.1/f/\",\"files\":[{\"filename\":\"data.db\",\"hash\":\"AB12\",\"size\":100,\"version\":3}]}";

    @Before
    public void setUp() {
        Realm.init(RuntimeEnvironment.getApplication());
    }

    // As FetchingFragment stores a getbought reply; then a new Realm reads it from the file.
    @Test
    public void boughtProductIsReadBackAfterReopen() throws Exception {
        JSONObject bought = new JSONObject(GET_BOUGHT);
        Products3 products = new Products3();
        products.createNewProduct(bought);
        ProductModel3 model = products.getProductByPID("DEDIC");
        products.clearLatestList(model);
        products.addLatestFile(bought.getJSONArray("files").getJSONObject(0), model);
        products.release();

        products = new Products3();
        ProductModel3 stored = products.getProductByPID("DEDIC");
        assertEquals("k1", stored.getKey());
        assertEquals(3, stored.getVersion());
        assertEquals(1, stored.getLatest().size());
        ProductFile3 file = stored.getLatest().get(0);
        assertEquals("data.db", file.getFilename());
        assertEquals("AB12", file.getHash());
        assertEquals(100, file.getSize());
        assertTrue(stored.getDownloaded().isEmpty());
        products.release();
    }

    // A second reply updates the one DEDIC row; a completed download copies the latest list.
    @Test
    public void secondReplyUpdatesAndDownloadCopiesLatest() throws Exception {
        Products3 products = new Products3();
        products.createNewProduct(new JSONObject(GET_BOUGHT));
        ProductModel3 model = products.createNewProduct(new JSONObject(GET_BOUGHT.replace("\"k1\"", "\"k2\"")));
        products.addLatestFile(new JSONObject("{\"filename\":\"audio.pack\",\"hash\":\"CD34\"}"), model);
        products.onDownloadCompletion();
        products.release();

        products = new Products3();
        assertEquals(1, products.queryAllProducts().size());
        ProductModel3 stored = products.getProductByPID("DEDIC");
        assertEquals("k2", stored.getKey());
        assertEquals("audio.pack", stored.getDownloaded().get(0).getFilename());
        assertNotSame(stored.getLatest().get(0), stored.getDownloaded().get(0));
        products.release();
    }
}
