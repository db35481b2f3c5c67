/*
 * Text resource read from the app's bundled assets rather than from storage. getInputStream opens
 * fullFileName through the AssetManager, and getAnotherResource builds a resource of the same kind
 * under the same base.
 */
package ir.sybevio.inside.sharedlibs.resources;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class ResourceAssetText extends ResourceText {

    private static final String prefix = "bundles";
    private static final String defaultFileName = "data.xml";
    private static final Pattern insertPattern = Pattern.compile("\\{\\@insert\\s*:([^}]*)\\}");
    private static final Pattern insertReplacementPattern = Pattern.compile("\\s*(@[a-zA-Z]*)\\s*=\\s*(.*)\\s*");
    private static final Pattern insertRangeReplacementPattern = Pattern.compile("(\\d*)\\.\\.(\\d*)");
    private static final Pattern replaceFinderPattern = Pattern.compile("\\{@[a-zA-Z]*\\}");
    private final static String TAG = "LIBERLOG_BundleResource";

    public ResourceAssetText(String base, String filename, Context context) throws IOException {
        super(base, filename, context);
    }

    /**
     * Replaces the packed or plain lookup in IResource with the asset path itself, so a ".pack"
     * path is not unpacked here; an open failure gives null.
     */
    @Override
    public InputStream getInputStream() {
        try {
            return context.getResources().getAssets().open(this.fullFileName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ResourceText getAnotherResource(String filename)
            throws IOException {
        return new ResourceAssetText(this.base, filename, this.context);
    }


}
