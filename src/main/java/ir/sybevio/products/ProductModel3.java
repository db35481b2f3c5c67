/*
 * Stores one product as a Realm record keyed by pid, with the same descriptive fields as
 * ProductModel2. Instead of one file list with checked flags, it tracks its files in three
 * separate lists of ProductFile3 records.
 */
package ir.sybevio.products;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ProductModel3 extends RealmObject {
    
    /**
     * Primary key, so Realm rejects a second record with an equal pid unless the write is an
     * update.
     */
    @PrimaryKey
    private String pid;
    private String title;
    private int language;
    private int status;
    private int version;
    private String key;
    private String meta;
    private String category;
    private String description;
    private boolean download_successful;
    /**
     * A boxed Integer, so an unset latest version is null rather than 0; unboxing
     * getLatestVersion() into an int throws NullPointerException when it is null.
     */
    private Integer latestVersion;
    /**
     * Three independent lists of ProductFile3 records, each entry carrying its own size, hash and
     * modified time; since ProductFile3.filename is not a primary key, the same name may appear in
     * more than one list.
     */
    private RealmList<ProductFile3> downloaded;
    private RealmList<ProductFile3> current;
    private RealmList<ProductFile3> latest;
    
    public String getPid() {
        return pid;
    }
    
    public void setPid(String pid) {
        this.pid = pid;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public int getLanguage() {
        return language;
    }
    
    public void setLanguage(int language) {
        this.language = language;
    }
    
    public int getStatus() {
        return status;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public int getVersion() {
        return version;
    }
    
    public void setVersion(int version) {
        this.version = version;
    }
    
    public String getKey() {
        return key;
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public String getMeta() {
        return meta;
    }
    
    public void setMeta(String meta) {
        this.meta = meta;
    }
    
    public String getCategory() {
        return category;
    }
    
    public void setCategory(String category) {
        this.category = category;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(Integer latestVersion) {
        this.latestVersion = latestVersion;
    }

    public RealmList<ProductFile3> getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(RealmList<ProductFile3> downloaded) {
        this.downloaded = downloaded;
    }

    public RealmList<ProductFile3> getCurrent() {
        return current;
    }

    public void setCurrent(RealmList<ProductFile3> current) {
        this.current = current;
    }

    public RealmList<ProductFile3> getLatest() {
        return latest;
    }

    public void setLatest(RealmList<ProductFile3> latest) {
        this.latest = latest;
    }
}
