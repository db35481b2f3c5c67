/*
 * Process-wide start-up that runs before any activity: it starts Crashlytics through Fabric and
 * loads the Lato font from assets into static fields that the whole app reads. It then initializes
 * AppBase with a main-thread Handler, initializes Connectivity with the "germandic.domain" system
 * property or a fallback domain, installs a new Current in CurrentSingleton and runs Initialize.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import ir.sybevio.Current;
import ir.sybevio.Initialize;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.connect.Connectivity;
import ir.sybevio.inside.sharedlibs.connect.CurrentSingleton;

public class MyApp extends Application {
    public static Typeface fontLato, font;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        fontLato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        font = fontLato;
        AppBase.init(this, "ir.sybevio.germandic", null, null, new Handler(Looper.getMainLooper()), false);
        Connectivity.init(System.getProperty("germandic.domain", "dictionary.example"));
        CurrentSingleton.getInstance().setCurrent(new Current());
        Initialize.initialize(this);
    }
}
