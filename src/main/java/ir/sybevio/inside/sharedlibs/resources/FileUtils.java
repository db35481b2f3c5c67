/*
 * Copies Android asset trees and streams onto storage, reads free space, and measures or deletes
 * folders on disk. copyAssetFolder walks the asset tree recursively and hands each leaf to
 * copyAssetFile. copyAssetFile checks the asset's size against getFreeSpace, then streams it out
 * through copyStreams, which closes both streams. A full disk raises NoFreeSpace, which stops the
 * whole copy, while other per-file failures only turn the result false. The remaining helpers sum
 * file sizes and delete files, recursing into subfolders.
 */
package ir.sybevio.inside.sharedlibs.resources;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.util.Log;

import ir.sybevio.inside.sharedlibs.$;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Thrown by copyAssetFile when an asset's known length exceeds the free space reported for the
     * target folder; it carries no message or cause.
     */
    static public class NoFreeSpace extends Exception {
    }

    /**
     * Upper bound in bytes for each read and write, so a 20000-byte stream takes at least three
     * writes, for example 8192, 8192 and 3616.
     */
    private final static int BUFFER_SIZE = 8192;

    /**
     * Both streams stay open, so the caller must close them.
     */
    public static void copyStreams(InputStream in, OutputStream out)
            throws IOException {
        copyStreams(in, out, false);
    }

    /**
     * Reads until read() returns -1. With closeAll the input is closed, then the output is flushed
     * and closed, also when the copy fails; close errors are only printed. Otherwise both streams
     * stay open for the caller.
     */
    public static void copyStreams(InputStream in, OutputStream out, boolean closeAll)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        try {
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            // The finally block runs after a normal end and after a failed read or write, and any
            // IOException from the loop still propagates once the streams are closed.
            if (closeAll) {
                try {
                    in.close();
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each entry is first tried as a folder. An asset file lists no children, so that attempt
     * returns false and the entry is copied as a file instead. Returns false for a plain file, an
     * empty folder or a file that failed to copy. NoFreeSpace is passed up to the caller.
     */
    public static boolean copyAssetFolder(AssetManager assetManager,
                                          String fromAssetPath, File toPath, boolean overwrite)
            throws NoFreeSpace {
        try {
            String[] files = assetManager.list(fromAssetPath);
            if (files == null || files.length == 0)
                return false;
            boolean res = true;
            // mkdirs returns false when the folder already exists, so isDirectory is checked as
            // well; only when both fail is the folder treated as unusable.
            if (!toPath.mkdirs() && !toPath.isDirectory())
                return false;
            // An entry "a.ttf" under "fonts" is first recursed into by its joined path; if that
            // lists nothing, it is copied with the parent path and the entry name, landing at
            // toPath/a.ttf.
            for (String file : files)
                if (!copyAssetFolder(assetManager, $.join(fromAssetPath, file), new File(toPath, file), overwrite))
                    try {
                        copyAssetFile(assetManager, fromAssetPath, file, toPath, overwrite);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // One failed file makes the result false, but the loop still copies the
                        // remaining entries.
                        res = false;
                    }
            return res;
        } catch (IOException e) {
            Log.e("ERROR", "Failed to get asset file list.", e);
            return false;
        }
    }

    public static void copyAssetFile(AssetManager assetManager,
                                     String fromAssetPath, String filename, File toPath, boolean overwrite)
            throws IOException, NoFreeSpace {
        File dest = new File(toPath, filename);
        // Without overwrite, a 500-byte existing file is kept; a 0-byte one is copied over only if
        // deleting it succeeds.
        if (overwrite || !dest.exists() || (dest.length() <= 0 && dest.delete())) {
            String pathName = $.join(fromAssetPath, filename);

            // check for free space:
            try {
                // openFd throws IOException for assets stored compressed, and the empty catch
                // below then skips the space check and copies anyway.
                AssetFileDescriptor fd = assetManager.openFd(pathName);
                long size = fd.getLength();
                fd.close();
                long freeSpace = getFreeSpace(toPath.getPath());
                // Zero or negative values are treated as unknown and never block the copy;
                // NoFreeSpace is not an IOException, so it escapes the catch below.
                if (size > 0 && freeSpace > 0 && size > freeSpace)
                    throw new NoFreeSpace();
            } catch (IOException ignored) {
            }

            InputStream in = assetManager.open(pathName);

            OutputStream out;
            try {
                out = new FileOutputStream(dest);
            } catch (IOException e) {
                // The asset stream is already open, and copyStreams will not run to close it, so
                // it is closed here before rethrowing.
                in.close();
                throw e;
            }
            Log.i("FileUtil", fromAssetPath + "/" + filename + " to " + toPath.getPath());
            copyStreams(in, out, true);
        }
    }

    public static long getFreeSpace(String path) {
        StatFs stat = new StatFs(path);
        // Casting the block size to long makes the product long, so 1,000,000 blocks of 4096 bytes
        // gives 4,096,000,000 without int overflow.
        return stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    /**
     * Returns 0 for null, a non-folder or a folder that cannot be listed, and otherwise the total
     * length of all files beneath it.
     */
    public static long getFolderSize(File dir) {
        if (dir != null && dir.isDirectory()) {
            long size = 0;
            File[] files = dir.listFiles();
            if (files != null)
                for (File file : files) {
                    if (file.isFile() && !file.isDirectory()) {
                        size += file.length();
                    } else if (file.isDirectory())
                        size += getFolderSize(file);
                }
            return size;
        } else
            return 0;
    }

    /**
     * Deletes only plain files; dir and every subfolder stay in place, with recursive also
     * emptying subfolders of their files. A per-entry exception is printed and the loop continues.
     */
    public static void deleteAllFiles(@Nullable File dir, boolean recursive) {
        if (dir == null || (!dir.isDirectory())) return;

        File[] files = dir.listFiles();

        if ((files != null) && (files.length > 0)) {
            for (File file : files)
                try {
                    if (!file.isDirectory()) file.delete();
                    else {
                        if (recursive) deleteAllFiles(file, true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Deletes depth-first because a folder can only be removed once empty; returns whether dir
     * itself was deleted, and false for null or a path that is neither a file nor a folder.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                deleteDir(new File(dir, child));
            }
            return dir.delete();
        } else if (dir != null && dir.isFile())
            return dir.delete();
        else
            return false;
    }
}
