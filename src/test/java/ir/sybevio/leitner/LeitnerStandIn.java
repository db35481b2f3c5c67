package ir.sybevio.leitner;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the Leitner stand-in in the running Robolectric application: the package
 * ir.sybevio.leitner (so LeitnerDeckFetcher.isLeitnerInstalled is true) and LeitnerProvider under
 * its authority. Used by the tests and the start harness.
 */
public class LeitnerStandIn {
    public static LeitnerProvider install() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "ir.sybevio.leitner";
        shadowOf(app.getPackageManager()).installPackage(info);
        return Robolectric.setupContentProvider(LeitnerProvider.class, "ir.sybevio.leitner");
    }
}
