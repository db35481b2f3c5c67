/*
 * Checks Products3 against the ProductModel3 records in its Realm: when checkFilesHashes and
 * checkFiles accept the downloaded files, when isThereAnyUpdate and isThereProductUpdate report an
 * update, and that the calls do nothing when no product is stored. setUp makes a fresh Products3
 * and opens the Realm for each test, and tearDown releases and closes them. The helpers product,
 * add and set make every change inside a write transaction of its own.
 */
package ir.sybevio.products;

import io.realm.Realm;
import io.realm.RealmList;

import ir.sybevio.inside.sharedlibs.AppBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the start page and the update check read the DEDIC file lists by. */
@RunWith(RobolectricTestRunner.class)
public class Products3Test {
    /**
     * Opened in setUp and closed in tearDown; every write the tests make goes through it.
     */
    private Realm realm;
    /**
     * The DEDIC product record, null until product() runs.
     */
    private ProductModel3 dedic;
    private Products3 products;

    @Before
    public void setUp() throws Exception {
        products = new Products3();
        realm = Products3Realm.getRealm();
    }

    @After
    public void tearDown() {
        // products is released before the Realm instance it was tested against is closed.
        products.release();
        realm.close();
    }

    /**
     * Creates the DEDIC record keyed by its id in its own transaction; Realm's beginTransaction
     * throws if a call under test has left a transaction open, and the last test relies on that.
     */
    private void product() {
        realm.beginTransaction();
        dedic = realm.createObject(ProductModel3.class, "DEDIC");
        realm.commitTransaction();
    }

    /**
     * Creates a file record, fills it and appends it to list in a single transaction, then returns
     * it so the test can change it through set.
     */
    private ProductFile3 add(RealmList<ProductFile3> list, String name, String hash, int version, long modified) {
        realm.beginTransaction();
        ProductFile3 file = realm.createObject(ProductFile3.class);
        file.setFilename(name);
        file.setHash(hash);
        file.setVersion(version);
        file.setModified(modified);
        list.add(file);
        realm.commitTransaction();
        return file;
    }

    /**
     * Runs change inside a write transaction, as Realm requires for any change to a managed
     * object.
     */
    private void set(Runnable change) {
        realm.beginTransaction();
        change.run();
        realm.commitTransaction();
    }

    @Test
    public void filesAreCheckedOnlyWhenEachDownloadedFileHasAFreshMatchingHash() throws Exception {
        assertFalse(products.checkFilesHashes()); // no product
        product();
        // A real file on disk, whose lastModified is compared with the modified time stored in the
        // current list.
        File data = AppBase.getWritableFile("data.db");
        Files.write(data.toPath(), new byte[]{1});
        add(dedic.getDownloaded(), "data.db", "AB12", 1, 0);
        assertFalse(products.checkFilesHashes()); // nothing hashed yet
        // The current entry holds ab12 and the file's own modification time, against AB12 in the
        // downloaded list; the two lists differ only in case.
        final ProductFile3 current = add(dedic.getCurrent(), "data.db", "ab12", 1, data.lastModified());
        assertTrue(products.checkFilesHashes());
        assertTrue(products.checkFiles()); // hashes compare ignoring case

        set(() -> current.setModified(data.lastModified() - 1000));
        assertFalse(products.checkFilesHashes()); // changed since hashed
        set(() -> current.setModified(data.lastModified()));
        set(() -> current.setHash(""));
        assertFalse(products.checkFilesHashes());
        assertFalse(products.checkFiles());
        set(() -> current.setHash("CD34"));
        assertTrue(products.checkFilesHashes());
        assertFalse(products.checkFiles()); // other contents than downloaded
        set(() -> current.setFilename("audio.pack"));
        assertFalse(products.checkFilesHashes());
        assertFalse(products.checkFiles()); // the downloaded file was not hashed
        set(() -> current.setFilename("data.db"));
        set(() -> current.setHash("AB12"));
        // With the file gone, the entry fails even though its name and hash match again.
        data.delete();
        assertFalse(products.checkFilesHashes());
        assertFalse(products.checkFiles());
    }

    @Test
    public void updateIsANewOrChangedLatestFileOrANewerProductVersion() throws Exception {
        assertFalse(products.isThereAnyUpdate());
        product();
        add(dedic.getDownloaded(), "data.db", "AB12", 1, 0);
        assertFalse(products.isThereAnyUpdate()); // no latest list
        final ProductFile3 latest = add(dedic.getLatest(), "data.db", "ab12", 1, 0);
        assertFalse(products.isThereAnyUpdate());
        set(() -> latest.setHash(""));
        // With no latest hash and the same version, there is nothing to compare.
        assertFalse(products.isThereAnyUpdate()); // no hash to compare
        set(() -> latest.setVersion(2));
        assertTrue(products.isThereAnyUpdate());
        set(() -> latest.setVersion(1));
        set(() -> latest.setHash("CD34"));
        assertTrue(products.isThereAnyUpdate());
        set(() -> latest.setHash("AB12"));
        add(dedic.getLatest(), "audio.pack", "EF56", 1, 0);
        assertTrue(products.isThereAnyUpdate()); // a file not downloaded

        // A finished download takes copies of the latest list: no update, and they outlive it.
        products.onDownloadCompletion();
        assertFalse(products.isThereAnyUpdate());
        // Clearing the latest list leaves the downloaded list at two entries, the second holding
        // audio.pack's EF56.
        products.clearLatestList(products.getProductByPID("DEDIC"));
        assertEquals(2, dedic.getDownloaded().size());
        assertEquals("EF56", dedic.getDownloaded().get(1).getHash());

        assertFalse(products.isThereProductUpdate("DEDIC")); // latest version not known yet
        // For the product as product() created it, a latest version of 0 is not newer, while 1 is.
        products.setLatestVersion("DEDIC", 0);
        assertFalse(products.isThereProductUpdate("DEDIC"));
        products.setLatestVersion("DEDIC", 1);
        assertTrue(products.isThereProductUpdate("DEDIC"));
    }

    @Test
    public void withNoProductStoredNothingIsCheckedListedOrRemoved() {
        // With no DEDIC record, these calls return false or null, or do nothing, instead of
        // failing.
        assertFalse(products.checkFiles());
        assertNull(products.getDownloadedFiles());
        products.clearCurrentHashes();
        products.removeProduct("DEDIC");
        product(); // no write transaction was left open
    }
}
