package ir.sybevio.inside.sharedlibs.resources;

import android.app.Application;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUtilsTest {
    @Test
    public void copyAssetFolderCopiesEveryPackedAsset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AssetManager assets = app.getAssets();
        File to = new File(app.getFilesDir(), "iconify");

        assertTrue(FileUtils.copyAssetFolder(assets, "iconify", to, false));

        String[] names = assets.list("iconify");
        assertTrue(names.length > 0);
        for (String name : names) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            FileUtils.copyStreams(assets.open("iconify/" + name), packed, true);
            assertEquals(packed.size(), new File(to, name).length());
        }
    }
}
