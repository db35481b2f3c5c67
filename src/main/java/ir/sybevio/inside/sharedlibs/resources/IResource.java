/*
 * Base for resources addressed by a base folder and a filename, pointing either at a plain file or
 * at an entry inside a .pack archive. The constructor moves any folder part of the filename into
 * the base and collapses "/.." segments. It then joins the two parts and decides from the joined
 * path whether the resource is packed, creating a FilePack when it is. Subclasses supply the
 * content readers, while getInputStream and getFileName branch on the packed flag set here.
 */
package ir.sybevio.inside.sharedlibs.resources;

import android.content.Context;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.resources.filepack.FilePack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class IResource {

    public static final String PACK_CONTENT_EXTENSION = ".pack";
    public static final String PACK_HEADER_EXTENSION = ".pdb";

    protected Context context;
    protected String filename;
    protected String base;
    /**
     * Joined base and filename after shiftBase; the pack check and every lookup use this string.
     */
    protected String fullFileName;
    protected FilePack filePack;
    /**
     * Path inside the pack; set only when packed is true.
     */
    protected String inPackFile;
    protected String packFilename;
    protected String packFilePath;
    protected boolean packed;

    /**
     * Optional; the three-argument constructor passes null.
     */
    protected byte[] key;

    public IResource(String base, String filename, Context context)
            throws IOException {
        this(base, filename, null, context);
    }

    /**
     * A ".pack" followed by a separator in the joined path marks a packed resource. At least one
     * character must follow that separator. For example, "lessons/book.pack/img/1.png" gives pack
     * "lessons/book" and inner file "img/1.png".
     */
    public IResource(String base, String filename, byte[] key,
                     Context context) throws IOException {
        this.base = base;
        this.filename = filename;
        this.context = context;
        this.key = key;
        // Must run before the join below, because it rewrites both base and filename.
        shiftBase();

        fullFileName = $.join(this.base, this.filename);

        int packExtensionIndex = fullFileName.indexOf(PACK_CONTENT_EXTENSION + File.separatorChar);
        // For "a/b.pack/c" the index is 3 and the length 10 is greater than 3+1+5=9, so the
        // resource is packed with inner file "c". "a/b.pack/" has length 9 and is not packed.
        if (packExtensionIndex >= 0 && fullFileName.length() > packExtensionIndex + 1 + PACK_CONTENT_EXTENSION.length()) {
            packed = true;
            packFilename = fullFileName.substring(0, packExtensionIndex);
            packFilePath = $.getPath(packFilename);
            packFilename = $.getFilePart(packFilename);
            inPackFile = fullFileName.substring(packExtensionIndex + 1 + PACK_CONTENT_EXTENSION.length());
            filePack = new FilePack(packFilePath, packFilename);
        } else {
            packed = false;
            filePack = null;
        }
    }

    @SuppressWarnings("ALL")
    protected void shiftBase() {
        int lastSlash = this.filename.lastIndexOf(File.separatorChar);
        if (lastSlash >= 0) {
            this.base = $.join(this.base, this.filename.substring(0, lastSlash + 1));
            this.filename = this.filename.substring(lastSlash + 1);
        }
        resolveBase();
    }

    public String getFullFileName() {
        return this.fullFileName;
    }

    protected abstract String getFileContentRaw() throws IOException;

    protected abstract String getFileContent(boolean process)
            throws IOException;

    public abstract String getFileContent() throws IOException;

    /**
     * For packed resources this is the path inside the pack, which may include folders; otherwise
     * it is the last segment left by shiftBase.
     */
    public String getFileName() {
        if (packed) return inPackFile;
        else return filename;
    }

    @Deprecated
    public File getAbsoluteFile() {
        return new File(context.getFilesDir(), this.fullFileName);
    }

    public File getExistingFile() {
        return AppBase.getExistingFile(this.fullFileName);
    }

    /**
     * Collapses only the first run of consecutive "/.." segments; later runs and a "/.." at index
     * 0 stay as they are. "a/b/c/../d" gives "a/b/d", and "a/b/c/../../d" counts two and gives
     * "a/d".
     */
    private void resolveBase() {
        String resolved = this.base;
        int slashsDotsStart = this.base.indexOf("/..");
        if (slashsDotsStart > 0) {
            int dotsCount = 1;
            int slashsDotsEnd = slashsDotsStart;
            while (true) {
                try {
                    boolean found = false;
                    // Looks three characters ahead for another "/.."; near the end of the string
                    // substring throws instead of returning a shorter piece.
                    if ("/..".equals(this.base.substring(slashsDotsEnd
                            + "/..".length(), slashsDotsEnd
                            + "/..".length() + "/..".length()))) {
                        found = true;
                        dotsCount++;
                        slashsDotsEnd += "/..".length();
                    }
                    if (found)
                        continue;
                } catch (IndexOutOfBoundsException e) {
                    // reached the end of the string: no further "/.." follows
                }
                try {
                    // Walks back one "/" per counted "/..", so each step drops one folder name
                    // before the run.
                    for (int i = 1; i <= dotsCount; i++)
                        slashsDotsStart = this.base.lastIndexOf("/",
                                slashsDotsStart - 1);
                    resolved = this.base.substring(0, slashsDotsStart)
                            + this.base.substring(slashsDotsEnd
                            + "/..".length());
                } catch (Exception e) {
                }
                break;
            }
        }
        this.base = resolved;
    }

    /**
     * Returns null instead of throwing when the pack entry or file cannot be opened or
     * getExistingFile gives null; the caller must close a returned stream.
     */
    public InputStream getInputStream() {
        if (packed) {
            try {
                return filePack.getFilePackedStream(inPackFile);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                File file = getExistingFile();
                return file != null ? new FileInputStream(file) : null;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
