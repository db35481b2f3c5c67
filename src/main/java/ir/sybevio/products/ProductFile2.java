/*
 * Stores one product file as a Realm record, with its name, version and hash; ProductModel2 holds
 * a list of these.
 */
package ir.sybevio.products;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

@SuppressWarnings("deprecation")
@Deprecated
public class ProductFile2 extends RealmObject {
    
    /**
     * As the primary key, a filename can exist only once across all products in this Realm.
     */
    @PrimaryKey
    private String filename;
    private int version;
    private String hash;
    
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
}
