/*
 * Stand-in for Crashlytics: a kit for Fabric.with whose log lines go to the Android log; no
 * network. Written for this project; not the real library.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}
