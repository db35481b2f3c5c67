/*
 * Receives DownloadManager completion broadcasts and acts only on download ids registered through
 * addDownloadId, which downloadAnotherApp calls after enqueueing an APK. For a successful download
 * whose local URI ends in ".apk", it builds an installable URI and starts an install view intent,
 * then logs an analytics event naming the app. A failed download shows a toast with the
 * DownloadManager reason code. The static downloadIds set is shared by the enqueue side and the
 * receiver, and each id is consumed by the first broadcast that carries it.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DownloadReceiver extends BroadcastReceiver {
    /**
     * MIME type used both for the download request and for the install intent.
     */
    public static final String APK_MIME = "application/vnd.android.package-archive";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null)
            return;
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
            return;

        final Bundle extras = intent.getExtras();
        final long downloadId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

        // The contains-and-remove pair runs under one lock, so only one broadcast per id gets past
        // this point. Ids enqueued elsewhere are ignored, and because the set lives only in
        // process memory, a broadcast after a process restart is ignored too.
        synchronized (downloadIds) {
            if (downloadIds.contains(downloadId)) {
                downloadIds.remove(downloadId);
            } else {
                return;
            }
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Queries only the row for this id; the cursor is closed in the finally block whatever
        // happens.
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));

        try {
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                Log.i(getClass().getSimpleName(), "Download status is: " + status);

                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // Prompt user to update the app.
                        String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // Successful downloads that are not APK files are left alone.
                        if ($.notEmpty(uriString) && uriString.endsWith(".apk")) {

                            Uri uri=null;
                            // From Android 7.0, file URIs cannot be handed to another app, so a
                            // FileProvider content URI is built. The authority must match a
                            // provider declared for the app.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // Android 7.0 needs to be provided with a content URI
                                try {
                                    File file = new File(Uri.parse(uriString).getPath());
                                    // If building the URI throws, a toast is shown, the error is
                                    // logged, uri stays null, and no install prompt follows.
                                    uri = FileProvider.getUriForFile(context, "ir.sybevio.germandic.fileprovider", file);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "خطا در تشخیص فایل دانلود شده.", Toast.LENGTH_SHORT).show();
                                    Crashlytics.log("DownloadReceiver.Uri Error");
                                }
                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                // Android older than 7.0 requires a regular URI for the file to
                                // be passed
                                uri = Uri.parse(uriString);
                            }

                            if(uri != null)
                                promptInstall(context, uri);

                        }
                        break;
                    // Statuses other than successful and failed do nothing here.
                    case DownloadManager.STATUS_FAILED:
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        Log.i(getClass().getSimpleName(), "Fail Reason : " + reason);

                        Toast.makeText(context, "خطا هنگام دانلود : " + reason, Toast.LENGTH_LONG).show();
                        break;
                }
            } else {
                Log.d(getClass().getSimpleName(), "No status found for completed download!");
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * FLAG_GRANT_READ_URI_PERMISSION lets the installer read a content URI. If no activity can
     * take the intent, a toast is shown instead of crashing.
     */
    private static void promptInstall(@NonNull final Context context, @NonNull final Uri localApkUri) {
        final Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setDataAndType(localApkUri, APK_MIME);

        try {
            context.startActivity(promptInstall);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(AppBase.getAppContext(), "فایل دانلود شده را نصب کنید.", Toast.LENGTH_SHORT).show();
        }

        try {
            String appName;

            // Picks the analytics label from the lowercased path. "leitner" is tested first, so a
            // path containing both words counts as Leitner, and ".../dolphin_dic.apk" gives
            // Dictionary. Any exception is swallowed, so analytics never blocks the prompt.
            String path = localApkUri.getPath().toLowerCase();

            if (path.contains("leitner"))
                appName = "Leitner";
            else if (path.contains("dic"))
                appName = "Dictionary";
            else
                appName = "Dolphin";

            Answers.getInstance().logCustom(new CustomEvent("Update App")
                    .putCustomAttribute("App", appName));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Synchronized set; the explicit blocks on it also make compound check-then-act steps atomic.
     */
    private static final Set<Long> downloadIds = Collections.synchronizedSet(new HashSet<Long>());

    public static void addDownloadId(long id) {
        synchronized (downloadIds) {
            downloadIds.add(id);
        }
    }

    public static void downloadAnotherApp(String url, AppCompatActivity activity) {
        if ($.empty(url))
            return;

        if (url.startsWith("https://")) {
            if (url.endsWith(".apk")) {
                try {
                    // Derives the saved file name and notification title from the URL.
                    String filename = URLUtil.guessFileName(url, null, APK_MIME);

                    Object service = activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (service == null) {
                        AppBase.openUrl(activity, url);
                        return;
                    }
                    DownloadManager manager = (DownloadManager) service;

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setMimeType(APK_MIME)
                            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, filename)
                            .setTitle(filename);

                    long id = manager.enqueue(request);
                    DownloadReceiver.addDownloadId(id);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while enqueueing falls back to opening the URL.
                    AppBase.openUrl(activity, url);
                }
            } else {
                AppBase.openUrl(activity, url);
            }
        } else if (url.startsWith("market://")) {
            AppBase.openMarket(activity, url);
        }
    }

}
