/*
 * Stand-in for Fabric (the crash and analytics SDK's starter): logs which kits were started to the
 * Android log; no network. Written for this project; not the real library.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        for (Object kit : kits)
            Log.i("Fabric", "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
    }
}
