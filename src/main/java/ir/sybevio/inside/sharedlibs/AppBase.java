/*
 * Holds process-wide library state: the application context, package name, storage roots, launcher
 * activity and bundle, UI-thread handler and optional text cache, plus key and IV bytes derived
 * once when the class loads. init must run first: it sets up Realm, the icon fonts and the
 * downloader, stores the given values, probes the storage roots and marks the class initialized.
 * The file helpers resolve names against external storage when it proved writable and otherwise
 * against internal storage. launch and runOnUIThread post work through the handler passed to init.
 * The remaining methods wrap PackageManager and intents that open other apps, the market or URLs.
 */
package ir.sybevio.inside.sharedlibs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.EntypoModule;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.joanzapata.iconify.fonts.MaterialCommunityModule;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.liulishuo.filedownloader.FileDownloader;

import io.realm.Realm;

import ir.sybevio.inside.sharedlibs.connect.Activation;
import ir.sybevio.inside.sharedlibs.connect.EncImp;
import ir.sybevio.inside.sharedlibs.resources.FileUtils;
import ir.sybevio.inside.sharedlibs.resources.TextCache;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppBase {

    /**
     * Storage selectors checked by getExistingFileOnStorage and constrained at compile time by
     * StorageMode.
     */
    public static final int STORAGE_INTERNAL = 1;
    public static final int STORAGE_EXTERNAL = 2;

    private static final char[] my_iv =
            new char[]{
                    'I', 'V', '_', 'P', 'L', 'A', 'C', 'E',
                    'H', 'O', 'L', 'D', 'E', 'R', '_', '_'
            };
    private static final char[] super_my_k =
            new char[]{
                    'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C',
                    'E', 'H', 'O', 'L', 'D', 'E', 'R', '_'
            };
    /**
     * Set only in the static block below: k from the derived key chars and iv from the IV seed.
     */
    public static final byte[] k;
    public static final byte[] iv;
    static
    {
        // Derive the key from a copy of the seed, then wipe the seed itself
        char[] keyChars = new char[super_my_k.length];
        System.arraycopy(super_my_k, 0, keyChars, 0, keyChars.length);
        // Only the last char is never touched, and keyChars[z + 1] is still unmodified when z is
        // processed. So each char drops by one exactly when its original right neighbour is
        // greater: {'b','d','c'} becomes {'a','d','c'}, because 'd' > 'b' while 'c' < 'd'.
        for(int z = 0; z < keyChars.length - 1; ++z)
            if(keyChars[z + 1] > keyChars[z])
                keyChars[z] -= 1;
        k = EncImp.charToBytesWithClearOrig(keyChars);
        EncImp.charToBytesWithClearOrig(super_my_k);
        iv = EncImp.charToBytesWithClearOrig(my_iv);
    }

    /**
     * 1024 * 1024 = 1,048,576, passed unchanged to the TextCache constructor.
     */
    public static final int TEXT_CACHE_SIZE = 1024 * 1024;

    /**
     * Fields must be assigned before setStorages, because it reads context. initialized is set
     * last, so isInitialized reports true only after the storages, the downloader and the optional
     * text cache are ready.
     */
    public static void init(Context context, String packageName, Class<?> launchActivity, Bundle launchBundle, Handler mainThreadHandler, boolean useTextCache) {
        Realm.init(context);
        Iconify.with(new FontAwesomeModule())
                .with(new MaterialModule())
                .with(new EntypoModule())
                .with(new MaterialCommunityModule())
                .with(new IoniconsModule());
        AppBase.context = context;
        AppBase.packageName = packageName;
        AppBase.launcherActivity = launchActivity;
        AppBase.launcherBundle = launchBundle;
        AppBase.handler = mainThreadHandler;
        setStorages();
        FileDownloader.setup(context);
        if(useTextCache)
            AppBase.textCache = new TextCache(TEXT_CACHE_SIZE);
        initialized = true;
    }

    /**
     * Acts only when init has not already run. It sets Realm, the context, a fixed package name,
     * the storages and the downloader, but leaves the icon fonts, launcher, handler and text cache
     * unset.
     */
    public static void initFromContentProvider(Context context) {
        if(!initialized) {
            Realm.init(context);
            AppBase.context = context;
            AppBase.packageName = "ir.sybevio.inside.sharedlibs";
            setStorages();
            FileDownloader.setup(context);
            initialized = false;
        }
    }

    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Runs synchronously and needs context from init; SplashTask calls it off the main thread.
     */
    public static void initTask() {
        Activation act = Activation.Builder(context);
        act.copyFromAssets();
        act.updateFiles();
    }

    /**
     * The storage and handler fields below are also volatile, so values written by init are seen
     * by other threads, such as SplashTask's background thread calling initTask.
     */
    private static volatile Context context;

    public static Context getAppContext() {
        return context;
    }

    private static String packageName;

    public static String getPackageName() {
        return packageName;
    }

    private static volatile File internalStorage;
    private static volatile File externalStorage;

    /**
     * Prefers external storage; setStorages nulls it when the write probe fails, so callers then
     * get internal storage.
     */
    public static File getWritableFile() {
        return externalStorage != null ? externalStorage : internalStorage;
    }

    public static File getInternalStorage() {
        return internalStorage;
    }

    public static File getExternalStorage() {
        return externalStorage;
    }

    /**
     * Internal storage is always resolved to some File. External storage is kept only if
     * getExternalFilesDir returned a directory and a small test file could be written there.
     */
    private static void setStorages() {
        internalStorage = findInternalStorage();
        externalStorage = context.getExternalFilesDir(null);
        if (externalStorage != null) {
            try {
                // The probe file is written and closed but left in place. Any exception, including
                // one from close, discards external storage.
                File f = new File(externalStorage, "dummy.test");
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    fos.write("123".getBytes());
                } finally {
                    fos.close();
                }
                // ToDo: test read durability?
            } catch (Exception e) {
                externalStorage = null;
                e.printStackTrace();
            }
        }
        Log.v("AppBase", "internal : " + (internalStorage != null ? internalStorage.getAbsolutePath() : ""));
        Log.v("AppBase", "external : " + (externalStorage != null ? externalStorage.getAbsolutePath() : ""));
    }

    /**
     * Retries getFilesDir up to ten times. If every attempt returns null, it builds dataDir/files
     * and creates it; if that throws, it falls back to a path built from packageName, which
     * therefore has to be set before this runs.
     */
    private static File findInternalStorage() {
        File filesDir;
        for (int i = 0; i < 10; ++i) {
            filesDir = context.getFilesDir();
            if (filesDir != null)
                return filesDir;
        }

        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            filesDir = new File(appInfo.dataDir, "files");
            filesDir.mkdirs();
            return filesDir;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new File("/data/data/" + AppBase.packageName + "/files");
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STORAGE_INTERNAL, STORAGE_EXTERNAL})
    public @interface StorageMode{}

    public static File getExistingFile(@NonNull final String filename) {
        return getExistingFile(null, filename);
    }

    /**
     * A non-empty path is joined in front of filename, so path "books" and filename "a.txt"
     * resolve to "books/a.txt". External storage is tried first, then internal, and null is
     * returned when the file exists in neither.
     */
    public static File getExistingFile(@Nullable String path, @NonNull final String filename) {
        if($.notEmpty(path))
            path = $.join(path, filename);
        else
            path = filename;
        File res = null;
        if (getExternalStorage() != null)
            res = new File(getExternalStorage(), path);
        if (res == null || !res.exists())
            res = new File(getInternalStorage(), path);
        if (!res.exists())
            res = null;
        return res;
    }

    /**
     * Checks only the requested root and returns null for any mode other than the two constants,
     * or when the file is missing.
     */
    public static File getExistingFileOnStorage(@NonNull final String filename, @StorageMode int mode) {
        File res;
        if(mode == STORAGE_EXTERNAL)
            res = new File(getExternalStorage(), filename);
        else if(mode == STORAGE_INTERNAL)
            res = new File(getInternalStorage(), filename);
        else
            return null;
        if (!res.exists())
            res = null;
        return res;
    }

    public static File getWritableFile(String filename) {
        return getWritableFile(null, filename);
    }

    /**
     * Only builds the File under the writable root; it neither checks for existence nor creates
     * parent directories.
     */
    public static File getWritableFile(@Nullable String path, @NonNull String filename) {
        if($.notEmpty(path))
            path = $.join(path, filename);
        else
            path = filename;
        return new File(getWritableFile(), path);
    }

    public static File getWritableFileInInternal(String filename) {
        return new File(getInternalStorage(), filename);
    }

    private static Class<?> launcherActivity;
    private static Bundle launcherBundle;

    /**
     * Does nothing unless a context and launcher activity were stored. NEW_TASK is set because the
     * stored context may not be an activity, and starting an activity from a non-activity context
     * requires that flag.
     */
    public static void launch() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (context != null && launcherActivity != null) {
                    Intent intent = new Intent(context, launcherActivity);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (launcherBundle != null)
                        intent.putExtras(launcherBundle);
                    context.startActivity(intent);
                }
            }
        });
    }

    private static volatile Handler handler;

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    /**
     * A delay of 0 uses post, anything else uses postDelayed in milliseconds; both need the
     * handler given to init.
     */
    public static void runOnUIThread(Runnable runnable, long delay) {
        if (delay == 0) {
            handler.post(runnable);
        } else {
            handler.postDelayed(runnable, delay);
        }
    }

    private static TextCache textCache;

    public static TextCache getTextCache() {
        return textCache;
    }

    public static boolean isPackageInstalled(String pkgName, PackageManager pm) {
        try {
            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns -1 when the package is not installed, otherwise its versionCode.
     */
    public static int getPackageVersion(String pkgName, PackageManager pm) {
        try {
            return pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * When the package has no launch intent, for example because it is not installed, the market
     * page for it is opened instead.
     */
    public static void startNewActivity(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            openMarket(context, packageName);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * A market: URI needs an app that handles the scheme; if none does, the exception from
     * startActivity is printed and nothing opens.
     */
    public static void openMarket(Context context, String packageName) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        marketIntent.setData(Uri.parse("market://details?id=" + packageName));
        try {
            context.startActivity(marketIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openUrl(Context context, String url)
    {
        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        openUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(openUrlIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the internal and external cache directories, then empties the text cache if one
     * exists. Any exception ends the method silently, so the steps after the failing one are
     * skipped.
     */
    public static void clearCache() {
        try {
            FileUtils.deleteDir(context.getCacheDir());
            FileUtils.deleteDir(context.getExternalCacheDir());
            if (textCache != null)
                textCache.evictAll();
            Log.v("APPBASE", "Cache cleared.");
        } catch (Exception e) {
        }
    }
}
