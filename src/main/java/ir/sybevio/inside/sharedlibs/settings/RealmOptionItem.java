/*
 * Realm-persisted pair of name and value strings; name is the primary key, so each name identifies
 * at most one stored item.
 */
package ir.sybevio.inside.sharedlibs.settings;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmOptionItem extends RealmObject {
	
	public RealmOptionItem() {
		super();
	}
	

	@PrimaryKey
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
