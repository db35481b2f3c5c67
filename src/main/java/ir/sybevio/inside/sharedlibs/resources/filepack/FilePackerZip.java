/*
 * Builds a pack from the zip <name>.zip inside the app's files directory under pathString, writing
 * <name>.pack and <name>.pdb beside it in the layout FilePack reads. After prepare, each next call
 * consumes one zip entry: a file's uncompressed bytes are appended and indexed at the running
 * offset start, a directory adds nothing, and false signals the entries have run out. Callers loop
 * on next until it returns false, then close.
 */
package ir.sybevio.inside.sharedlibs.resources.filepack;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import ir.sybevio.inside.sharedlibs.$;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FilePackerZip {
	private Context context;
	private ZipInputStream zipInput;
	private String pathString;
	private File path;
	private Realm realm;
	long start;

	private FileOutputStream outputStream;
	private String name;

	private String lastFileName;
	private long lastStart;
	private long lastLength;

	public FilePackerZip(Context context, String pathString, String name) {
		this.context = context;
		this.pathString = pathString;
		this.name = name;
		path = new File($.join(context.getFilesDir().getAbsolutePath(), pathString));
	}

	public void prepare() throws IOException {
		try {
			zipInput = new ZipInputStream(new BufferedInputStream(
				new FileInputStream($.join(path.getAbsolutePath(), name + ".zip"))));
			outputStream = new FileOutputStream($.join(path.getAbsolutePath(), name + FilePack.PACK_CONTENT_EXTENSION));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// If the zip or the .pack cannot be opened, the error is printed, a zip already opened
			// is closed and zipInput is left null; the error then goes to the caller.
			if (zipInput != null) {
				zipInput.close();
			}
			zipInput = null;
			throw e;
		}

		File file = new File($.join(path.getAbsolutePath(), name + FilePack.PACK_HEADER_EXTENSION));
		if (file.exists()) {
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

	public boolean next() throws IOException {
		int len;
		int total = 0;
		ZipEntry entry;
		// getNextEntry closes any unfinished previous entry and positions the stream at the next
		// one.
		entry = zipInput.getNextEntry();
		if (entry != null) {
			if (entry.isDirectory()) {
				// Returning true lets the caller keep looping past directories, which write no
				// bytes and get no row.
				return true;
			}
			byte[] buffer = new byte[1024];
			String itemName = entry.getName();

			// Reads return -1 at the end of the current entry, so total is its uncompressed size.
			while ((len = zipInput.read(buffer)) != -1) {
				total += len;
				outputStream.write(buffer, 0, len);
			}
			zipInput.closeEntry();

			// The entry's full path in the archive, such as "img/a.png", is the name FilePack
			// lookups must use.
			addDB(itemName, total);
			start += total;
			return true;
		}
		// end of entry list
		return false;
	}

	private void addDB(String itemName, long length) {
		realm.beginTransaction();
		FilePackItem packItem = new FilePackItem();
		packItem.setFilename(itemName);
		packItem.setStart(start);
		packItem.setLength(length);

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
		// The Realm is closed first; failures closing the streams are only printed.
		realm.close();
		try {
			zipInput.close();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getLast() {
		return lastFileName + " (" + lastStart + " , " + lastLength + " )";
	}
}
