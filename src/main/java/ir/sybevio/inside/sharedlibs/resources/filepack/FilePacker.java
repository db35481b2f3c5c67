/*
 * Writes a pack from strings and files. prepare creates or truncates the .pack file, deletes any
 * old .pdb and opens an encrypted Realm in its place; each next appends one item's bytes, then
 * records its name, offset and length; close releases both. next and close use what prepare opens,
 * so it must come first.
 */
package ir.sybevio.inside.sharedlibs.resources.filepack;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import ir.sybevio.inside.sharedlibs.$;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilePacker {
	private static final int BUFFER_SIZE = 16384;

	private FileOutputStream outputStream;
	private String name;
	private File path;
	private Realm realm;
	/**
	 * Running offset, equal to the bytes appended since prepare; each item's start is the value
	 * before its bytes, so items of 100 and 40 bytes get 0 and 100, leaving 140.
	 */
	long start;

	private String lastFileName;
	private long lastStart;
	private long lastLength;


	public FilePacker(File path, String name) {
		this.name = name;
		this.path = path;
	}

	public void prepare() throws FileNotFoundException {
		try {
			outputStream = new FileOutputStream($.join(path.getAbsolutePath(), name + FilePack.PACK_CONTENT_EXTENSION));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}

		File file = new File($.join(path.getAbsolutePath(), name + FilePack.PACK_HEADER_EXTENSION));
		if (file.exists()) {
			// Clearing the old index keeps rows from an earlier run from surviving, which would
			// also make reused names fail as duplicate keys.
			file.delete();
		}
		realm = Realm.getInstance(new RealmConfiguration.Builder()
			.directory(path)
			.name(name + FilePack.PACK_HEADER_EXTENSION)
			.encryptionKey(FilePack.PACK_ENCRYPTION)
			.modules(new FilePackModules())
			.build());

		start = 0;
	}

	public boolean next(String content, String itemName) throws IOException {
		// Bytes in the platform default charset; the recorded length is their count, not the
		// string's character count.
		byte[] bytes = content.getBytes();
		outputStream.write(bytes);
		long length = bytes.length;
		addDB(itemName, length);
		start += length;
		return true;
	}

	public boolean next(File file, String itemName) throws IOException {
		InputStream inputStream = new FileInputStream(file);

		byte[] buffer = new byte[BUFFER_SIZE];
		// Counted in an int, so one item's length is right only up to Integer.MAX_VALUE bytes.
		int length = 0;
		int read;
		try {
			while ((read = inputStream.read(buffer)) != -1) {
				length += read;
				outputStream.write(buffer, 0, read);
			}
		} finally {
			inputStream.close();
		}

		addDB(itemName, length);
		start += length;
		return true;
	}

	/**
	 * Each item is committed in its own transaction. Because filename is the primary key, a
	 * repeated itemName is rejected by copyToRealm, and its transaction is cancelled.
	 */
	private void addDB(String itemName, long length) {
		realm.beginTransaction();
		FilePackItem packItem = new FilePackItem();
		packItem.setFilename(itemName);
		packItem.setStart(start);
		packItem.setLength(length);

		// Set before the insert, so getLast still names an item whose insert failed.
		lastFileName = itemName;
		lastStart = start;
		lastLength = length;

		try {
			realm.copyToRealm(packItem);
		} catch (RuntimeException e) {
			realm.cancelTransaction();
			throw e;
		}
		realm.commitTransaction();
	}

	public void close() {
		realm.close();
		try {
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getLast() {
		return lastFileName + " (" + lastStart + " , " + lastLength + " )";
	}
}
