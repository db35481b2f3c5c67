/*
 * Realm-persisted record that pairs a file name with an integer version; the file name is the
 * primary key, so each name identifies at most one stored record.
 */
package ir.sybevio.inside.sharedlibs.settings;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ProductFile extends RealmObject {
	
	public ProductFile() {
		super();
	}
	

	@PrimaryKey
	private String filename;
	private int version;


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

}
