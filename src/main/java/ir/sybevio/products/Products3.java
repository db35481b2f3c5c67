/*
 * Stores and queries product records and their file lists in a Realm database, mostly for the
 * single product with pid "DEDIC". That product keeps three file lists: latest (offered versions,
 * rebuilt with clearLatestList and addLatestFile), downloaded (replaced by copies of latest in
 * onDownloadCompletion) and current (per-file hash, time and size recorded by updateCurrentHash).
 * The check methods compare these lists with each other and with files on disk. Each instance
 * holds one Realm opened in the constructor, every write runs in its own transaction on it, and
 * release closes it, so later calls need a new instance.
 */
package ir.sybevio.products;

import android.support.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;

import java.io.File;

import org.json.JSONObject;

public class Products3 {

    public final static int STATUS_UNKNOWN = 0;
    public final static int STATUS_LICENSED = 1;
    public final static int STATUS_DEMO = 2;
    public static final String bundlesPath = "bundles" + File.separator;
    @SuppressWarnings("unused")
    private static final String TAG = "Products";
    /**
     * Opened by the constructor and set to null by release; only migrate checks for null before
     * using it.
     */
    private Realm realm;

    /**
     * Turns any failure to open the Realm, or a null result, into RealmError, so a constructed
     * instance always starts with a Realm.
     */
    public Products3() throws RealmError {
        try {
            realm = Products3Realm.getRealm();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RealmError();
        }
        if (realm == null) {
            throw new RealmError();
        }
    }

    public static String getFileNameWithPath(String pid, String fileName) {
        return getFileNameWithPath(pid, fileName, false);
    }

    /**
     * Builds a path relative to bundlesPath, e.g. pid "DEDIC" and "a.zip" give
     * "bundles/DEDIC/a.zip" where the separator is "/".
     */
    public static String getFileNameWithPath(String pid, String fileName, boolean isCoboWidget) {
        return bundlesPath + pid + File.separator + fileName;
    }

    public RealmResults<ProductModel3> queryAllProducts() {
        return realm.where(ProductModel3.class).findAll();
    }

    public ProductModel3 getProductByPID(String pid) {
        return realm.where(ProductModel3.class).equalTo("pid", pid).findFirst();
    }

    // Replaces the downloaded file list with copies of the latest file list
    public void onDownloadCompletion() {
        ProductModel3 product = getProductByPID("DEDIC");
        if (product == null) return;
        realm.beginTransaction();
        // deleteAllFromRealm removes the old file objects from the database, not only from the
        // list, and it runs before copying so the list ends up holding just the latest entries.
        product.getDownloaded().deleteAllFromRealm();
        for (ProductFile3 item : product.getLatest()) {
            // copyFromRealm detaches the item and copyToRealm stores it as a new object, so
            // downloaded owns its own copies that survive clearLatestList deleting the latest
            // ones.
            ProductFile3 f = realm.copyToRealm(realm.copyFromRealm(item));
            if (f != null) {
                product.getDownloaded().add(f);
            }
        }
        realm.commitTransaction();
    }

    /**
     * Inserts or updates the entry for filename in the current list, recording the hash plus the
     * file's last-modified time and length, which checkFilesHashes later compares against disk;
     * returns false and writes nothing when filename is empty or the product is missing.
     */
    public boolean updateCurrentHash(String filename, String hash, @NonNull File file) {
        if ($.empty(filename)) {
            return false;
        }
        ProductModel3 product = getProductByPID("DEDIC");
        if (product == null) {
            return false;
        }
        // The transaction starts before the lookup so the lookup and a possible createObject
        // happen in one write.
        realm.beginTransaction();
        RealmList<ProductFile3> items = product.getCurrent();
        ProductFile3 info = items.where().equalTo("filename", filename).findFirst();
        if (info == null) {
            info = realm.createObject(ProductFile3.class);
            items.add(info);
        }
        info.setFilename(filename);
        info.setHash(hash);
        info.setModified(file.lastModified());
        info.setSize(file.length());
        realm.commitTransaction();
        return true;
    }

    public void release() {
        if (realm != null) {
            try {
                realm.close();
                realm = null;
            } catch (Exception ignored) {
            }
        }
    }

    public ProductModel3 createNewProduct(JSONObject jsonObject) {
        realm.beginTransaction();
        // Because pid is the primary key, JSON whose pid matches an existing product overwrites it
        // instead of adding a second one.
        ProductModel3 item = realm.createOrUpdateObjectFromJson(ProductModel3.class, jsonObject);
        realm.commitTransaction();
        return item;
    }

    /**
     * Only appends one file per transaction, so rebuilding the list needs clearLatestList first.
     */
    public void addLatestFile(JSONObject jsonObject, ProductModel3 product) {
        realm.beginTransaction();
        ProductFile3 file = realm.createObjectFromJson(ProductFile3.class, jsonObject);
        if (file != null) {
            product.getLatest().add(file);
        }
        realm.commitTransaction();
    }

    public void clearLatestList(ProductModel3 product) {
        realm.beginTransaction();
        product.getLatest().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * Returns true only if current is non-empty and every downloaded file has a current entry with
     * a non-empty hash whose recorded modified time equals that of the file found on disk; an
     * empty downloaded list with a non-empty current list passes. E.g. a file touched after
     * updateCurrentHash recorded it has a new lastModified and fails.
     */
    public boolean checkFilesHashes() {
        ProductModel3 product = getProductByPID("DEDIC");
        if (product == null) {
            return false;
        }
        RealmList<ProductFile3> currentFiles = product.getCurrent();
        RealmList<ProductFile3> downloadedFiles = product.getDownloaded();
        if (currentFiles.size() == 0) {
            return false;
        }
        for (ProductFile3 downloadedFile : downloadedFiles) {
            ProductFile3 f = currentFiles.where().equalTo("filename", downloadedFile.getFilename()).findFirst();
            if (f == null) {
                return false;
            }
            File file = AppBase.getExistingFile(downloadedFile.getFilename());
            if (file == null || file.lastModified() != f.getModified()) {
                return false;
            } else if ($.empty(f.getHash())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like checkFilesHashes but compares the current hash with the downloaded hash ignoring case,
     * e.g. "AB12" matches "ab12"; no times are compared, and an empty downloaded list returns true
     * even when current is empty.
     */
    public boolean checkFiles() {
        ProductModel3 product = getProductByPID("DEDIC");
        if (product == null) {
            return false;
        }
        RealmList<ProductFile3> currentFiles = product.getCurrent();
        RealmList<ProductFile3> downloadedFiles = product.getDownloaded();
        for (ProductFile3 downloadedFile : downloadedFiles) {
            ProductFile3 f = currentFiles.where().equalTo("filename", downloadedFile.getFilename()).findFirst();
            if (f == null) {
                return false;
            } else {
                File file = AppBase.getExistingFile(downloadedFile.getFilename());
                if (file == null) {
                    return false;
                } else {
                    String curHash = f.getHash();
                    if ($.empty(curHash)) {
                        return false;
                    } else if (!curHash.equalsIgnoreCase(downloadedFile.getHash())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * latestVersion must be non-null; the write is skipped when the stored value already equals
     * it.
     */
    public void setLatestVersion(String pid, Integer latestVersion) {
        ProductModel3 product = getProductByPID(pid);
        if (product != null && !latestVersion.equals(product.getLatestVersion())) {
            realm.beginTransaction();
            product.setLatestVersion(latestVersion);
            realm.commitTransaction();
        }
    }

    public boolean isThereProductUpdate(String pid) {
        ProductModel3 product = getProductByPID(pid);
        // A null latest version counts as no update; e.g. version 3 with latest 5 returns true.
        return product != null && product.getLatestVersion() != null && product.getVersion() < product.getLatestVersion();
    }

    /**
     * Returns true if any latest file has no downloaded entry of the same name, a higher version,
     * or a non-empty hash differing from the downloaded one ignoring case; e.g. latest a.bin v4
     * against downloaded a.bin v3 returns true. An empty latest list returns false.
     */
    public boolean isThereAnyUpdate() {
        ProductModel3 product = getProductByPID("DEDIC");
        if (product == null) {
            return false;
        }
        RealmList<ProductFile3> downloadedFiles = product.getDownloaded();
        RealmList<ProductFile3> latestFiles = product.getLatest();
        if (latestFiles.size() == 0) {
            return false;
        }
        for (ProductFile3 file : latestFiles) {
            ProductFile3 df = downloadedFiles.where().equalTo("filename", file.getFilename()).findFirst();
            if (df == null ||
                    file.getVersion() > df.getVersion() ||
                    ($.notEmpty(file.getHash()) && !file.getHash().equalsIgnoreCase(df.getHash()))) {
                return true;
            }
        }
        return false;
    }

    public void removeProduct(String pid) {
        realm.beginTransaction();
        ProductModel3 product = realm.where(ProductModel3.class).equalTo("pid", pid).findFirst();
        if (product != null) {
            product.deleteFromRealm();
        }
        realm.commitTransaction();
    }

    /**
     * Counts only licensed products whose version is below their latest version.
     */
    public int getUpdatableCount() {
        int count = 0;
        RealmResults<ProductModel3> products = queryAllProducts();
        for (ProductModel3 product : products) {
            if (product.getStatus() == STATUS_LICENSED) {
                if (product.getVersion() < product.getLatestVersion()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Runs only when this store has no DEDIC product: copies its fields from the legacy Products
     * store and its file list into downloaded, carrying filename, hash and version but no modified
     * time or size. If the legacy store cannot be opened it returns with nothing changed.
     */
    public void migrate() {
        if (realm == null) return;
        ProductModel3 p3_dedic = getProductByPID("DEDIC");
        if (p3_dedic == null) {
            Products p2;
            try {
                p2 = new Products();
            } catch (Products.RealmError realmError) {
                realmError.printStackTrace();
                return;
            }
            ProductModel2 p2_dedic = p2.getProductByPID("DEDIC");
            if (p2_dedic != null) {
                realm.beginTransaction();
                p3_dedic = realm.createObject(ProductModel3.class, "DEDIC");
                p3_dedic.setTitle(p2_dedic.getTitle());
                p3_dedic.setLanguage(p2_dedic.getLanguage());
                p3_dedic.setStatus(p2_dedic.getStatus());
                p3_dedic.setVersion(p2_dedic.getVersion());
                p3_dedic.setKey(p2_dedic.getKey());
                p3_dedic.setMeta(p2_dedic.getMeta());
                p3_dedic.setCategory(p2_dedic.getCategory());
                p3_dedic.setDescription(p2_dedic.getDescription());
                RealmList<ProductFile3> df = p3_dedic.getDownloaded();
                for (ProductFile2 p2_df : p2_dedic.getFiles()) {
                    ProductFile3 p3_df = realm.createObject(ProductFile3.class);
                    p3_df.setFilename(p2_df.getFilename());
                    p3_df.setHash(p2_df.getHash());
                    p3_df.setVersion(p2_df.getVersion());
                    df.add(p3_df);
                }
                realm.commitTransaction();
            }
            // The legacy store is released whether or not it held the product.
            p2.release();
        }
    }

    /**
     * Emptying current makes checkFilesHashes return false until updateCurrentHash records files
     * again.
     */
    public void clearCurrentHashes() {
        ProductModel3 p3_dedic = getProductByPID("DEDIC");
        if (p3_dedic == null) {
            return;
        }
        realm.beginTransaction();
        p3_dedic.getCurrent().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * Returns null, not an empty array, when the product is missing or has no downloaded files.
     */
    public String[] getDownloadedFiles() {
        ProductModel3 p3_dedic = getProductByPID("DEDIC");
        if (p3_dedic == null) {
            return null;
        }
        RealmList<ProductFile3> dfiles = p3_dedic.getDownloaded();
        if (dfiles.size() == 0) {
            return null;
        }
        String[] files = new String[dfiles.size()];
        int i = 0;
        for (ProductFile3 df : dfiles) {
            files[i++] = df.getFilename();
        }
        return files;
    }

    /**
     * Signals that the constructor could not obtain a usable Realm.
     */
    public static class RealmError extends Exception {
    }

}
