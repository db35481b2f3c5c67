/*
 * Media resource whose only job is to feed a MediaPlayer: all three text-content methods return
 * null. setMediaPlayerDataSource points the player either at a byte range inside a pack or at a
 * plain file on disk.
 */
package ir.sybevio.inside.sharedlibs.resources;

import android.content.Context;
import android.media.MediaPlayer;

import ir.sybevio.inside.sharedlibs.resources.filepack.FilePack;

import java.io.File;
import java.io.IOException;

public class ResourceMedia extends IResource {

    public ResourceMedia(String base, String filename, Context context)
            throws IOException {
        super(base, filename, context);
    }

    @Override
    public String getFileContentRaw() throws IOException {

        return null;
    }

    @Override
    protected String getFileContent(boolean process) throws IOException {

        return null;
    }

    @Override
    public String getFileContent() throws IOException {
        return null;
    }

    /**
     * Returns true only after setDataSource succeeds; a missing pack entry, a missing file or an
     * IOException gives false.
     */
    public boolean setMediaPlayerDataSource(MediaPlayer mediaPlayer) {
        if (packed) {
            try {
                FilePack.PackFileDescriptor descriptor = filePack
                        .getFile(inPackFile);
                if (descriptor == null)
                    return false;
                // The player reads length bytes starting at offset within the pack's descriptor,
                // so the entry is played from inside the pack.
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getOffset(), descriptor.getLength());
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            File file = getExistingFile();
            // getExistingFile can return null, and a returned File is also checked to exist before
            // its path is passed on.
            if (file == null || !file.exists())
                return false;
            try {
                mediaPlayer.setDataSource(file.getAbsolutePath());
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
