package ir.sybevio;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import ir.sybevio.dolphinenglishdic.DownloadReceiver;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.settings.SettingsRealm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private static MaterialDialog shownDialog() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void updateDialogDownloadsTheNewApkAndPromptsItsInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DictionaryFixture.install(app);
        SettingsRealm.setOption(app, "dedic_version", "1.0.4");
        start();

        MaterialDialog dialog = shownDialog();
        assertTrue(dialog.getContentView().getText().toString().contains("1.0.4"));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0); // the shadow's first id
        assertEquals("http://lexicon-app.example/apk/german_dic_(1.0.4).apk", shadowOf(request).getUri().toString());

        // DownloadManager reports the finished download
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(DownloadReceiver.APK_MIME, install.getType());
        assertEquals("content://ir.sybevio.germandic.fileprovider/downloads/german_dic_(1.0.4).apk", install.getDataString());
    }

    @Test
    public void doNotNotifyHidesTheDialogUntilAskedFromTheMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DictionaryFixture.install(app);
        SettingsRealm.setOption(app, "dedic_version", "1.0.4");
        start();
        MaterialDialog dialog = shownDialog();
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        assertEquals("1.0.4", app.getSharedPreferences("settings", 0).getString(MainActivity.SHARED_DO_NOT_NOTIFY_UPDATE, null));

        MainActivity main = start();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        shadowOf(main).clickMenuItem(R.id.action_update_app);
        assertTrue(shownDialog() != dialog);

        shadowOf(main).clickMenuItem(R.id.action_download);
        shadowOf(getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.choose_data));
    }
}
