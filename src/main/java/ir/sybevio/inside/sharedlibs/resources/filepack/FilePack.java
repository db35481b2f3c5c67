/*
 * Reads a pack made of two files sharing one base name: an encrypted Realm index (.pdb) whose
 * FilePackItem rows map item names to byte ranges, and a content file (.pack) holding the items'
 * bytes back to back. The constructor locates both and fails unless both exist. Each lookup opens
 * the index afresh through getRealm, queries by filename and closes the Realm. It hands back
 * either a descriptor for the content file plus range or a PackedFileInputStream confined to the
 * range, and null when the index cannot be opened or the name is absent.
 */
package ir.sybevio.inside.sharedlibs.resources.filepack;

import android.support.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.connect.EncImp;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FilePack {
	public static final boolean FORCE_USING_INTERNAL_FOR_PDB = true;
	public static final String PACK_HEADER_EXTENSION = ".pdb";
	public static final String PACK_CONTENT_EXTENSION = ".pack";

	private String packName;
	private File pack;
	private File header;

	/**
	 * Names one item's range: offset and length are bytes within the .pack file.
	 */
	public class PackFileDescriptor {
		private FileDescriptor fileDescriptor;
		private long offset;
		private long length;
		// Keeps the stream that owns fileDescriptor reachable, since collecting it closes the descriptor.
		private FileInputStream stream;

		public PackFileDescriptor(FileDescriptor fd, long offset, long length) {
			fileDescriptor = fd;
			this.offset = offset;
			this.length = length;
		}

		public FileDescriptor getFileDescriptor() {
			return fileDescriptor;
		}

		public long getOffset() {
			return offset;
		}

		public long getLength() {
			return length;
		}
	}

	public FilePack(String rootPath, String name) throws FileNotFoundException {
		packName = name;
		header = AppBase.getExistingFileOnStorage($.join(rootPath, name + PACK_HEADER_EXTENSION), 1);
		pack = AppBase.getExistingFile(rootPath, name + PACK_CONTENT_EXTENSION);

		if (header == null || pack == null || !header.exists() || !pack.exists()) {
			throw new FileNotFoundException("pack not found at " + rootPath + " / " + name);

		}
	}

	// Realm requires a 64-byte encryption key
	static final byte[] PACK_ENCRYPTION = EncImp.charToBytesWithClearOrig(
		"PACK_KEY_PLACEHOLDER_PACK_KEY_PLACEHOLDER_PACK_KEY_PLACEHOLDER__".toCharArray());

	/**
	 * Any exception while opening, such as a wrong key or a damaged index, is printed and turned
	 * into null, and each caller then returns null as well.
	 */
	@Nullable
	private Realm getRealm() {
		try {
			return Realm.getInstance(new RealmConfiguration.Builder()
				.directory(header.getParentFile())
				.name(header.getName())
				.encryptionKey(PACK_ENCRYPTION)
				.modules(new FilePackModules())
				.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public PackFileDescriptor getFile(String path) throws IOException {
		Realm realm = getRealm();
		if (realm == null) {
			return null;
		}
		FilePackItem packItem = realm.where(FilePackItem.class).equalTo("filename", path).findFirst();
		if (packItem != null) {
			FileInputStream fis = new FileInputStream(pack);
			// The descriptor's file position is still 0, so a reader has to move to getOffset
			// itself, as PackedFileInputStream does; start and length are read here while the
			// Realm is still open.
			PackFileDescriptor descriptor = new PackFileDescriptor(fis.getFD(), packItem.getStart(), packItem.getLength());
			descriptor.stream = fis;
			realm.close();
			return descriptor;
		}
		realm.close();
		return null;
	}

	/**
	 * Each call opens the content file anew, so every returned stream has its own position and is
	 * closed by the caller.
	 */
	public PackedFileInputStream getFilePackedStream(String path) throws IOException {
		Realm realm = getRealm();
		if (realm == null) {
			return null;
		}
		FilePackItem packItem = realm.where(FilePackItem.class).equalTo("filename", path).findFirst();
		if (packItem != null) {
			PackedFileInputStream stream = new PackedFileInputStream(pack, packItem.getStart(), packItem.getLength());
			realm.close();
			return stream;
		}
		realm.close();
		return null;
	}

	public void close() {

	}

	/**
	 * Lists every item name stored in the index, in Realm result order, or null when the index
	 * cannot be opened.
	 */
	public List<String> getFilesList() {
		final Realm realm = getRealm();
		if (realm == null) {
			return null;
		}
		RealmResults<FilePackItem> filePackItems = realm.where(FilePackItem.class).findAll();
		if (filePackItems != null) {
			List<String> fileList = new ArrayList<>();
			for (FilePackItem item : filePackItems) {
				// Names are copied out before close because the results cannot be read once the
				// Realm is closed.
				fileList.add(item.getFilename());
			}
			realm.close();
			return fileList;
		}
		realm.close();
		return null;
	}
}
