/*
 * Wraps one Realm instance from ProductsRealm and offers queries and single-step transactions on
 * ProductModel2 records, plus the relative bundle paths where product files live. The constructor
 * opens the Realm and release closes it, so other instance methods must run between the two. Each
 * write method begins and commits its own transaction, except save, which only commits.
 */
package ir.sybevio.products;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.MutableInteger;

import java.io.File;

import org.json.JSONObject;

@Deprecated
public class Products {

    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_LICENSED = 1;
    public static final int STATUS_DEMO = 2;
    public static final String ONLINE_PID = "ONLINE";
    private static final String TAG = "Products";
    /**
     * A relative path with a trailing separator, so on a '/' file system getProductPath("p1")
     * gives "bundles/p1/" and getFileNameWithPath("p1", "a.mp3") gives "bundles/p1/a.mp3".
     */
    public static final String bundlesPath = "bundles" + File.separator;
    private Realm realm;

    /**
     * Both an exception from ProductsRealm.getRealm() and a null result surface as RealmError, so
     * callers handle one checked type.
     */
    public Products() throws RealmError {
        try {
            realm = ProductsRealm.getRealm();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RealmError();
        }
        if (realm == null) {
            throw new RealmError();
        }
    }
    
    public RealmResults<ProductModel2> queryAllProducts() {
        return realm.where(ProductModel2.class).findAll();
    }
    
    public ProductModel2 getProductByPID(String pid) {
        return realm.where(ProductModel2.class).equalTo("pid", pid).findFirst();
    }
    
    /**
     * Nulls the field only after close succeeds; exceptions from close are swallowed, and a later
     * call does nothing.
     */
    public void release() {
        if (realm != null) {
            try {
                realm.close();
                realm = null;
            } catch (Exception e) {
            }
        }
    }

    public static String getProductPath(String productId) {
        return bundlesPath + productId + File.separator;
    }
    
    public ProductModel2 createNewProduct(JSONObject jsonObject) {
        realm.beginTransaction();
        // Creates the record, or updates the one with the same pid, then clears filesChecked so
        // checkFiles fails until the files are marked checked again.
        ProductModel2 product = realm.createOrUpdateObjectFromJson(ProductModel2.class, jsonObject);
        product.setFilesChecked(false);
        realm.commitTransaction();
        return product;
    }
    
    public void save() {
        // Only commits: the caller must already have begun a transaction on this Realm, or Realm
        // throws IllegalStateException.
        realm.commitTransaction();
    }

    public boolean checkFiles(ProductModel2 product) {
        return checkFiles(product, null);
    }
    
    public static String getFileNameWithPath(String pid, String filename) {
        return getFileNameWithPath(pid, filename, false);
    }

    public static String getFileNameWithPath(String pid, String filename, boolean removeParentDirectory) {
        return bundlesPath + pid + File.separator + filename;
    }

    // when checkFileSize is given, it receives the total size of the existing files
    public boolean checkFiles(ProductModel2 product, MutableInteger checkFileSize) {
        if (!product.isFilesChecked()) return false;
        final boolean calculateFileSize = checkFileSize != null;
        RealmList<ProductFile2> files = product.getFiles();
        if (files == null || files.size() <= 0) return false;
        boolean shouldRemove = false;
        // An int, so each long file length is narrowed by the compound assignment and totals past
        // Integer.MAX_VALUE wrap around.
        int fileSize = 0;
        for (ProductFile2 file : files) {
            File foundFile = AppBase.getExistingFile(getFileNameWithPath(product.getPid(), file.getFilename()));
            if (foundFile == null || foundFile.length() == 0) shouldRemove = true;
            // Without a size request, the first missing or empty file ends the check; with one,
            // the loop keeps going so existing files are still summed. For example, files of 100
            // bytes, missing and 50 bytes give false with checkFileSize.value = 150.
            if (shouldRemove && !calculateFileSize) return false;
            if (calculateFileSize && foundFile != null)
                fileSize += foundFile.length();
        }
        if (calculateFileSize) checkFileSize.value = fileSize;
        return !shouldRemove;
    }
    
    public boolean checkDemoFiles(ProductModel2 product) {
        return product.isDemoFilesChecked();
    }
    
    public void setFilesChecked(ProductModel2 product) {
        setFilesChecked(product, true);
    }
    
    public void setFilesChecked(ProductModel2 product, boolean checked) {
        realm.beginTransaction();
        product.setFilesChecked(checked);
        realm.commitTransaction();
    }
    
    public void setDemoFilesChecked(ProductModel2 product, boolean checked) {
        realm.beginTransaction();
        product.setDemoFilesChecked(checked);
        realm.commitTransaction();
    }

    public void setLatestVersion(String PID, int newVersion) {
        ProductModel2 product = getProductByPID(PID);
        if (product != null) {
            // Skips the write transaction when the value is unchanged; an unknown pid changes
            // nothing.
            if (newVersion == product.getLatestVersion()) return;
            realm.beginTransaction();
            product.setLatestVersion(newVersion);
            realm.commitTransaction();
        }
    }
    
    public void logProduct(ProductModel2 product) {
        if (product == null) {
            Log.v(TAG, "product is null");
            return;
        }
        Log.v(TAG, "pid :"+product.getPid());
        Log.v(TAG, "title :"+product.getTitle());
        // Logs an empty string instead of a length when the description is null or empty.
        Log.v(TAG, "desc length :"+($.notEmpty(product.getDescription()) ? product.getDescription().length() : ""));
        Log.v(TAG, "status :"+product.getStatus());
        Log.v(TAG, "version :"+product.getVersion());
        Log.v(TAG, "lang :"+product.getLanguage());
        if (product.getFiles().size() == 0)
            Log.v(TAG, "files : no file");
        else {
            for (ProductFile2 file : product.getFiles()) {
                Log.v(TAG, "file : "+file.getFilename());
            }
        }
    }
    
    public void removeProduct(String pid) {
        realm.beginTransaction();
        ProductModel2 product = realm.where(ProductModel2.class).equalTo("pid", pid).findFirst();
        product.deleteFromRealm();
        realm.commitTransaction();
    }

    public int getUpdatableCount() {
        int updatableCount = 0;
        RealmResults<ProductModel2> allProducts = queryAllProducts();
        // For example, a licensed product at version 3 with latest version 5 counts, while a demo
        // product at the same versions does not.
        for (ProductModel2 product : allProducts) {
            if (product.getStatus() != Products.STATUS_LICENSED)
                continue;
            if (product.getVersion() < product.getLatestVersion())
                updatableCount++;
        }
        return updatableCount;
    }

    /**
     * Checked exception thrown by the constructor when no Realm could be obtained.
     */
    public static class RealmError extends Exception {
    }
}
