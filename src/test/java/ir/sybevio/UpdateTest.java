/*
 * Checks the update flows over an installed dictionary. When the stored dedic_version is 1.0.4,
 * the launcher shows an app-update dialog. Its positive button queues the APK with
 * DownloadManager, and the completion broadcast then opens an install view through the file
 * provider. Its neutral button records that version in the "settings" preferences, which hides the
 * dialog until the menu asks for it. The third test puts a newer data.db on the back end and runs
 * ServiceCheckUpdate. It then follows the database-update dialog: data.db is deleted, fetched
 * again while the audio pack stays, and hashed. Dialogs are read with
 * ShadowDialog.getLatestDialog.
 */
package ir.sybevio;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.database.DicItem;
import ir.sybevio.database.DicModules;
import ir.sybevio.database.DicVersion;
import ir.sybevio.dolphinenglishdic.DownloadReceiver;
import ir.sybevio.dolphinenglishdic.MainListFragment;
import ir.sybevio.dolphinenglishdic.database.SecClass;
import ir.sybevio.dolphinenglishdic.download.DownloadProductService;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.connect.MD5;
import ir.sybevio.inside.sharedlibs.connect.User;
import ir.sybevio.inside.sharedlibs.settings.SettingsRealm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the app-update dialog and its APK download; a newer dictionary through the database-update dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends WithBackEnd {

    /**
     * Builds MainActivity through setup() and idles the main looper, so the dialogs and pages
     * shown at launch are in place.
     */
    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /**
     * The update dialogs are MaterialDialogs. The test fails here unless the latest dialog is
     * still showing, so a dialog that was already dismissed cannot pass.
     */
    private static MaterialDialog shownDialog() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void updateDialogDownloadsTheNewApkAndPromptsItsInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DictionaryFixture.install(app);
        // The dedic_version option is what makes the launch show the update dialog, and the
        // dialog's content must name that same version.
        SettingsRealm.setOption(app, "dedic_version", "1.0.4");
        start();

        MaterialDialog dialog = shownDialog();
        assertTrue(dialog.getContentView().getText().toString().contains("1.0.4"));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The positive button queues exactly one request. getRequest(0) looks it up by id 0, which
        // matches the id carried by the broadcast below.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0); // the shadow's first id
        assertEquals("https://lexicon-app.example/apk/german_dic_(1.0.4).apk", shadowOf(request).getUri().toString());

        // DownloadManager reports the finished download
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Earlier started activities are cleared, so getNextStartedActivity returns only what the
        // completion broadcast leads to.
        shadowOf(app).clearNextStartedActivities();
        // The broadcast is limited to the app's package and carries id 0, the id of the request
        // marked successful above. The idle that follows lets the receiver run.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(DownloadReceiver.APK_MIME, install.getType());
        // The install view gets the APK MIME type and a content URI from the app's file provider,
        // under its downloads path.
        assertEquals("content://ir.sybevio.germandic.fileprovider/downloads/german_dic_(1.0.4).apk", install.getDataString());
    }

    @Test
    public void doNotNotifyHidesTheDialogUntilAskedFromTheMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DictionaryFixture.install(app);
        SettingsRealm.setOption(app, "dedic_version", "1.0.4");
        start();
        MaterialDialog dialog = shownDialog();
        // NEUTRAL is the do-not-notify action. It stores the shown version under
        // SHARED_DO_NOT_NOTIFY_UPDATE in the "settings" preferences.
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        assertEquals("1.0.4", app.getSharedPreferences("settings", 0).getString(MainActivity.SHARED_DO_NOT_NOTIFY_UPDATE, null));

        MainActivity main = start();
        // The second launch shows no new dialog: the latest dialog is still the one from the first
        // launch.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Asking from the menu opens a fresh update dialog even though the version was marked as
        // not to be notified.
        shadowOf(main).clickMenuItem(R.id.action_update_app);
        assertTrue(shownDialog() != dialog);

        shadowOf(main).clickMenuItem(R.id.action_download);
        shadowOf(getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.choose_data));
    }

    @Test
    public void newerDictionaryOnTheBackEndIsFetchedAgainThroughTheDatabaseUpdateDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every AsyncTask goes to this paused executor, so the hasher's work runs only when
        // hasher.runAll() is called.
        PausedExecutorService hasher = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(hasher);
        DictionaryFixture.install(app);
        // A fresh session and a recorded purchase let the back end serve the product again when
        // the download is asked for.
        new User(app).logBySession(DictionaryFixture.USER, server.addUser(DictionaryFixture.USER, "secret"));
        server.recordPurchase(DictionaryFixture.USER, DictionaryFixture.KEY);
        DictionaryFixture.bindDownloader(app);
        File data = AppBase.getExistingFile(DatabaseWrapper.DIC_DB), pack = AppBase.getExistingFile("audio.pack");
        // The installed files are copied into the served folder, so the back end starts out with
        // the same bytes. Setting each file's modified time back one minute makes it differ from
        // the hashed record, so the hasher runs at the next start.
        for (String name : new String[]{DatabaseWrapper.DIC_DB, "audio.pack", "audio.pdb"}) {
            File file = AppBase.getExistingFile(name);
            Files.copy(file.toPath(), new File(served, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            file.setLastModified(file.lastModified() - 60000); // touched: the hasher runs
        }
        // This time is taken after the touch above. At the end it shows that audio.pack was not
        // downloaded again.
        long packModified = pack.lastModified();
        MainActivity hashing = start();
        hasher.runAll();
        shadowOf(getMainLooper()).idle();
        // After the hasher's work and an idle, the hashing activity is finishing because it
        // started the launcher again.
        assertTrue(hashing.isFinishing()); // hashed, started again

        // Version 2 on the back end, with a changed data.db.
        Realm newer = Realm.getInstance(new RealmConfiguration.Builder().directory(served).name(DatabaseWrapper.DIC_DB)
                .encryptionKey(SecClass.getKey(DicVersion.dbSalt, DicVersion.KEY_LEN, DicVersion.KEY_ADD))
                .modules(new DicModules()).schemaVersion(6).build());
        // The served data.db is opened with the key from SecClass.getKey over dbSalt, with
        // DicModules and schema version 6. Changing the first DicItem's meta gives the served file
        // different bytes, so the MD5 comparison later proves it was fetched.
        newer.beginTransaction();
        newer.where(DicItem.class).findFirst().setMeta("das");
        newer.commitTransaction();
        newer.close();
        // The back end now reports version 2. ServiceCheckUpdate is run by hand and destroyed once
        // it has written files_names into the "settings" preferences.
        server.setProductVersion(2);
        ServiceController<ServiceCheckUpdate> check = Robolectric.buildService(ServiceCheckUpdate.class).create().startCommand(0, 1);
        DictionaryFixture.waitFor(() -> app.getSharedPreferences("settings", 0).contains("files_names"));
        check.destroy();

        MainActivity main = start();
        assertTrue(DictionaryFixture.page(main) instanceof MainListFragment);
        MaterialDialog dialog = shownDialog();
        assertEquals(main.getString(R.string.update_db_message_title), dialog.getTitleView().getText().toString());
        // The positive action deletes only data.db; audio.pack is kept, so only the changed file
        // has to be fetched.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(data.exists());
        assertTrue(pack.exists());
        DictionaryFixture.waitFor(() -> main.findViewById(R.id.action_button) != null); // bought: the start page
        // The action button is pressed twice, with an idle after each press. Only then is the
        // download service built from the intent that DictionaryFixture.startedDownload returns.
        main.findViewById(R.id.action_button).performClick();
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.action_button).performClick();
        shadowOf(getMainLooper()).idle();
        ServiceController<DownloadProductService> service = Robolectric.buildService(DownloadProductService.class,
                DictionaryFixture.startedDownload(app)).create().startCommand(0, 1);
        DictionaryFixture.waitFor(() -> DictionaryFixture.page(main) instanceof HasherFragment);
        // The service is destroyed only once the page has become HasherFragment, that is, after
        // the download has ended.
        service.destroy();
        // The local data.db now has the same MD5 as the changed file on the back end.
        assertEquals(MD5.calculateMD5(new File(served, DatabaseWrapper.DIC_DB)), MD5.calculateMD5(data));
        assertEquals(packModified, pack.lastModified()); // not fetched again
        hasher.runAll();
        shadowOf(getMainLooper()).idle();
        // Running the held hasher work makes the activity start MainActivity again. An activity
        // built from that intent shows the word list over the new data.db.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertTrue(DictionaryFixture.page(Robolectric.buildActivity(MainActivity.class, restart).setup().get()) instanceof MainListFragment);
    }
}
