/*
 * One index row: the item's name as primary key, its first byte within the .pack file and its byte
 * count, plus a meta string no shown code sets. Items are laid out in write order, so items of 10
 * and 25 bytes get start 0 and 10.
 */
package ir.sybevio.inside.sharedlibs.resources.filepack;

import io.realm.FilePackItemRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class FilePackItem extends RealmObject implements FilePackItemRealmProxyInterface {
	@PrimaryKey
	private String filename;

	private long start;
	private long length;
	private String meta;

	public String getFilename() {
		return realmGet$filename();
	}

	public void setFilename(String filename) {
		realmSet$filename(filename);
	}

	public long getStart() {
		return realmGet$start();
	}

	public void setStart(long start) {
		realmSet$start(start);
	}

	public long getLength() {
		return realmGet$length();
	}

	public void setLength(long length) {
		realmSet$length(length);
	}

	public String getMeta() {
		return realmGet$meta();
	}

	public void setMeta(String meta) {
		realmSet$meta(meta);
	}

	/**
	 * For objects read from a Realm, its generated proxy subclass overrides these accessors; on
	 * unmanaged instances such as those built by the packers they use the plain fields.
	 */
	@Override
	public String realmGet$filename() {
		return filename;
	}

	@Override
	public long realmGet$length() {
		return length;
	}

	@Override
	public String realmGet$meta() {
		return meta;
	}

	@Override
	public long realmGet$start() {
		return start;
	}

	@Override
	public void realmSet$filename(String value) {
		this.filename = value;
	}

	@Override
	public void realmSet$length(long value) {
		this.length = value;
	}

	@Override
	public void realmSet$meta(String value) {
		this.meta = value;
	}

	@Override
	public void realmSet$start(long value) {
		this.start = value;
	}
}
