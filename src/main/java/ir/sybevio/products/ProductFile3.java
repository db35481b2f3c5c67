/*
 * Stores one product file as a Realm record, with its name, version, hash, size and modification
 * time; ProductModel3 keeps three lists of these.
 */
package ir.sybevio.products;

import io.realm.RealmObject;
import io.realm.annotations.Index;

public class ProductFile3 extends RealmObject {
    
    /**
     * Indexed for faster queries but not a primary key, so unlike ProductFile2 several records may
     * share one filename.
     */
    @Index
    private String filename;
    private int version;
    private String hash;
    private long size;
    private long modified;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
