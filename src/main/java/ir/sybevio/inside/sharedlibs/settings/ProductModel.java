/*
 * Realm-persisted record that groups a key, a pid, a meta string and an integer version with a
 * RealmList of ProductFile entries. It declares no primary key, and it is not among the classes
 * that SettingsModule lists.
 */
package ir.sybevio.inside.sharedlibs.settings;

import io.realm.RealmList;
import io.realm.RealmObject;

@Deprecated
public class ProductModel extends RealmObject {
	
	public ProductModel() {
		super();
	}
	

	private String key;

	private RealmList<ProductFile> files;
	private String pid;
	private String meta;
	private int version;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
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

	public RealmList<ProductFile> getFiles() {
		return files;
	}

	public void setFiles(RealmList<ProductFile> files) {
		this.files = files;
	}

	public String getMeta() {
		return meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}
}
