/*
 * Stores one product as a Realm record keyed by pid, with its licensing status, versions,
 * description and the list of files it needs. Products creates these from JSON and flips the two
 * checked flags in its own transactions. It also reads version, latestVersion and status to count
 * the licensed products that can be updated.
 */
package ir.sybevio.products;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

@SuppressWarnings("deprecation")
@Deprecated
public class ProductModel2 extends RealmObject {
    
    /**
     * createOrUpdateObjectFromJson matches on this key, so importing JSON with an existing pid
     * updates that record instead of adding a second one.
     */
    @PrimaryKey
    private String pid;
    private String title;
    private int language;
    /**
     * Compared with Products.STATUS_UNKNOWN, STATUS_LICENSED and STATUS_DEMO; only STATUS_LICENSED
     * products are counted as updatable.
     */
    private int status;
    private int version;
    private String key;
    private String meta;
    private String category;
    /**
     * Products.checkFiles requires this list to be non-empty and every listed file to exist with
     * nonzero length under the product's bundle folder.
     */
    private RealmList<ProductFile2> files;
    private String description;
    /**
     * Reset to false on each JSON import, and while it is false checkFiles returns false without
     * touching the disk.
     */
    private boolean filesChecked;
    private boolean demoFilesChecked;
    private int latestVersion;	// used for updating ability : Products.setLatestVersion() may change this
    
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
    
    public RealmList<ProductFile2> getFiles() {
        return files;
    }
    
    public void setFiles(RealmList<ProductFile2> files) {
        this.files = files;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public boolean isFilesChecked() {
        return filesChecked;
    }
    
    public void setFilesChecked(boolean filesChecked) {
        this.filesChecked = filesChecked;
    }
    
    public boolean isDemoFilesChecked() {
        return demoFilesChecked;
    }
    
    public void setDemoFilesChecked(boolean demoFilesChecked) {
        this.demoFilesChecked = demoFilesChecked;
    }

    public int getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(int latestVersion) {
        this.latestVersion = latestVersion;
    }
}
