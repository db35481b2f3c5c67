/*
 * A FileInputStream confined to length bytes starting at initialOffset: construction skips to the
 * offset, totalRead counts bytes consumed from the range, and reads return -1 once it reaches
 * length.
 */
package ir.sybevio.inside.sharedlibs.resources.filepack;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class PackedFileInputStream extends FileInputStream {
	long length;
	long initialOffset;
	long totalRead;

	public PackedFileInputStream(File file, long offset, long length) throws IOException {
		super(file);
		this.initialOffset = offset;
		this.length = length;
		init();
	}

	public PackedFileInputStream(FileDescriptor fd, long offset, long length) throws IOException {
		super(fd);
		this.initialOffset = offset;
		this.length = length;
		init();
	}

	private void init() throws IOException {
		// A short skip, as when the offset lies past the end of the file, fails construction.
		if (initialOffset != super.skip(initialOffset)) {
			throw new IOException("Can't  skip");
		}
		totalRead = 0;
	}

	public PackedFileInputStream(FilePack.PackFileDescriptor packFileDescriptor) throws IOException {
		this(packFileDescriptor.getFileDescriptor(), packFileDescriptor.getOffset(), packFileDescriptor.getLength());
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		if (totalRead >= length) {
			return -1;
		}
		int result = super.read(buffer, byteOffset, byteCount);
		if (result > 0) {
			// Trims an overlong read to the range: with length 100, totalRead 90 and 32 bytes
			// read, result becomes 10 and the next call returns -1; bytes past the range may still
			// sit in the buffer.
			if (totalRead + result > length) {
				result = (int) (length - totalRead);
				if (result < 0) {
					return -1;
				}
			}
			totalRead += result;
		}
		return result;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read() throws IOException {
		int result = super.read();
		if (result >= 0) {
			if (totalRead + 1 > length) {
				return -1;
			}
			totalRead += 1;
		}
		return result;
	}

	@Override
	public long skip(long byteCount) throws IOException {
		// Counts the requested byteCount, not the count super.skip returns.
		totalRead += byteCount;
		return super.skip(byteCount);
	}

	@Override
	public int available() throws IOException {
		// What is left of the range, none once reads or skips have passed its end.
		return (int) Math.max(length - totalRead, 0);
	}
}
