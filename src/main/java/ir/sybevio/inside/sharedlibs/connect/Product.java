/*
 * Holds one product's id, key, version and file list, built from a server JSON reply, from a
 * stored ProductModel, or directly from values. save writes it back into Realm as an upsert,
 * matching the product by pid and each file by filename. getPath resolves the product's folder
 * under the app files directory and creates it if it is absent. The inner FileItem uses that
 * folder and the pid of its enclosing Product to locate its own file. isDemoMode decides demo
 * status from the key and the pid.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmList;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.settings.ProductFile;
import ir.sybevio.inside.sharedlibs.settings.ProductModel;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class Product {
    public static final String DEMO_KEY = "DEMODEMODEMODEMO";
    private static final String JSON_VERSION = "version";
    private static final String JSON_FILES_ARR = "files";
    private static final String JSON_FILEITEM_TITLE = "title";
    private static final String JSON_FILEITEM_FILENAME = "filename";
    private static final String JSON_FILEITEM_HASH = "hash";
    private static final String JSON_FILEITEM_VERSION = "version";
    private static final String JSON_FILEITEM_SIZE = "size";
    /**
     * The value under this key becomes the product key.
     */
    private static final String JSON_CODE = "code";
    private String pid;
    private Integer version;
    /**
     * The list can be null after the first constructor or after setFiles. addFileItem creates it
     * on demand, but save and getFiles do not.
     */
    private ArrayList<FileItem> files;
    private String key;


    public Product(String pid, Integer version, ArrayList<FileItem> files, String key) {
        this.pid = pid;
        this.version = version;
        this.files = files;
        this.key = key;
    }

    /**
     * Expects "code" and "version" and throws JSONException if either is missing. "files" must be
     * an object keyed "1", "2", ... rather than an array. Without it, files stays empty.
     */
    public Product(JSONObject json, String pid) throws JSONException {
        this.pid = pid;
        this.key = json.getString(JSON_CODE);
        this.version = json.getInt(JSON_VERSION);
        this.files = new ArrayList<FileItem>();
        if (json.has(JSON_FILES_ARR)) {
            JSONObject fileArr = json.getJSONObject(JSON_FILES_ARR);
            if (fileArr != null) {

                // Keys are read as "1", "2", ... in order, and reading stops at the first missing
                // one, so keys 1, 2 and 4 yield two files. Each row must have all five fields, or
                // a JSONException is thrown.
                int arrCounter = 1;
                while (fileArr.has(String.valueOf(arrCounter))) {

                    JSONObject fileRow = fileArr.getJSONObject(String.valueOf(arrCounter));
                    FileItem file = new FileItem();
                    file.filename = fileRow.getString(JSON_FILEITEM_FILENAME);
                    file.version = fileRow.getInt(JSON_FILEITEM_VERSION);
                    file.title = fileRow.getString(JSON_FILEITEM_TITLE);
                    file.hash = fileRow.getString(JSON_FILEITEM_HASH);
                    file.size = fileRow.getLong(JSON_FILEITEM_SIZE);
                    this.files.add(file);

                    arrCounter++;
                }
            }
        }
    }

    public Product(final ProductModel productModel) {
        this.pid = productModel.getPid();
        this.version = productModel.getVersion();
        this.key = productModel.getKey();

        // Only filename and version are copied from each stored file. Title and hash stay null and
        // size stays 0.
        this.files = new ArrayList<>();
        for (final ProductFile productFile : productModel.getFiles()) {
            final Product.FileItem file = new FileItem();
            file.filename = productFile.getFilename();
            file.version = productFile.getVersion();

            this.files.add(file);
        }
    }

    /**
     * Runs the whole update in one transaction. It finds the stored product by pid or creates it,
     * overwrites key and version, then upserts each file by filename within that product's list.
     * Stored files that are not in this product's list are left as they are, and only the version
     * is written for each file.
     */
    public void save(final Realm realm) {
        realm.beginTransaction();

        ProductModel productModel = realm.where(ProductModel.class).equalTo("pid", pid).findFirst();

        if (productModel == null) {
            productModel = realm.createObject(ProductModel.class);
            productModel.setPid(pid);
        }

        productModel.setKey(key);
        productModel.setVersion(version);

        for (FileItem fileItem : files) {
            final RealmList<ProductFile> productFiles = productModel.getFiles();
            ProductFile productFile = productFiles.where().equalTo("filename", fileItem.filename).findFirst();

            if (productFile == null) {
                // The filename is passed as the primary key. The new row is added to this
                // product's list so the filename lookup above finds it next time.
                productFile = realm.createObject(ProductFile.class, fileItem.filename);
                productFiles.add(productFile);
            }

            productFile.setVersion(fileItem.version);
        }

        realm.commitTransaction();
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public ArrayList<FileItem> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<FileItem> files) {
        this.files = files;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public File getPath(Context context) {
        // bundlesPath is joined to the pid by plain concatenation, so any separator between them
        // must come from bundlesPath itself.
        File output = new File(context.getFilesDir(), Activation.bundlesPath + this.getPid());
        if (!(output.exists() && output.isDirectory())) {
            // to create folder of product
            output.mkdirs();
        }
        return output;
    }

    public boolean isDemoMode() {
        // A product counts as demo when $.empty reports its key empty or its pid ends in "DEMO".
        // With a non-empty key, the pid test alone decides.
        return $.empty(key) || (getPid().endsWith("DEMO"));
    }

    /**
     * Creates the list if it is null. Title and size are left at their defaults.
     */
    public void addFileItem(String filename, String hash, int version) {
        if (files == null) {
            files = new ArrayList<>();
        }

        FileItem fileItem = new FileItem();
        fileItem.filename = filename;
        fileItem.hash = hash;
        fileItem.version = version;
        files.add(fileItem);
    }

    /**
     * This is a non-static inner class, so each item is tied to the Product that created it and
     * reads that product's pid for its paths.
     */
    @Deprecated
    public class FileItem {

        public String title;
        public String filename;
        public int version;
        public long size;
        public String hash;

        @Deprecated
        public File getFile(Context context) {
            // Calling getPath here creates the product folder if it does not exist yet.
            File dataDir = getPath(context);
            String dirPath = dataDir.getAbsolutePath();
            return new File($.join(dirPath, this.filename));
        }

        public String getFileWithBase() {
            // The path is not anchored to the files directory, unlike getFile, but follows the
            // same bundlesPath, pid and filename layout.
            return Activation.bundlesPath + getPid() + File.separator + filename;
        }

        public void setSize(Context context) {
            File file = getFile(context);
            // A size of -1 marks a file that is not on disk, which is distinct from an existing
            // empty file of length 0.
            if (file.exists()) {
                size = file.length();
            } else {
                size = -1;
            }
        }

        public String getFilename() {
            return filename;
        }
    }
}
