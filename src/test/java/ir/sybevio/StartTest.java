package ir.sybevio;

import android.app.Activity;
import android.app.Application;
import android.widget.Button;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.liulishuo.filedownloader.util.FileDownloadHelper;

import io.realm.Realm;
import ir.sybevio.dolphinenglishdic.ActivationActivity2;
import ir.sybevio.dolphinenglishdic.MainActivityBase;
import ir.sybevio.dolphinenglishdic.MainListFragment;
import ir.sybevio.dolphinenglishdic.MyApp;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.connect.ActivationActivity;
import ir.sybevio.inside.sharedlibs.connect.Connectivity;
import ir.sybevio.inside.sharedlibs.connect.CurrentSingleton;
import ir.sybevio.inside.sharedlibs.connect.User;
import ir.sybevio.products.ProductModel3;
import ir.sybevio.products.Products3Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import static android.os.Looper.getMainLooper;
import static ir.sybevio.DictionaryFixture.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the app's setup and the page the launcher shows for each state. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithBackEnd {
    /**
     * Runs MainActivity through its whole start-up with setup(), then drains the main looper so
     * that posted work, such as fragment transactions, has run before the caller reads the page.
     */
    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /** The purchase page once the back end has answered that the dictionary can be bought. */
    private static void waitForFetchPage(final MainActivity main) throws Exception {
        // A single idle is not enough here, because the answer comes from the back end. The
        // condition also needs all three parts: a FetchingFragment page, an enabled button2, and a
        // label equal to ready_to_buy. A page that is still waiting for that answer therefore does
        // not pass.
        DictionaryFixture.waitFor(() -> {
            Button buy = main.findViewById(R.id.button2);
            return page(main) instanceof FetchingFragment && buy.isEnabled()
                    && main.getString(R.string.ready_to_buy).equals(buy.getText().toString());
        });
    }

    /**
     * The steps must stay in this order: each state is built on the user, files and Realm rows
     * left by the step before it.
     */
    @Test
    public void appSetsUpAndTheLauncherShowsThePageForEachState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, AppBase.getAppContext());
        assertSame(app, FileDownloadHelper.getAppContext());
        assertEquals("https://" + server.getDomain() + "/", Connectivity.url);
        assertTrue(CurrentSingleton.getInstance().getCurrent() instanceof Current);
        assertNotNull(MyApp.font);
        new IconDrawable(app, FontAwesomeIcons.fa_download); // throws unless the module is registered
        Products3Realm.getRealm().close(); // Realm.init ran
        // getNextStartedService also removes the intent from the shadow's queue, so this reads the
        // first service MyApp started.
        assertEquals(ServiceCheckUpdate.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Nobody logged in: the login screen in login-only mode, for a result.
        MainActivity main = start();
        assertTrue(page(main) instanceof PreLogFragment);
        // The click must start ActivationActivity2 for a result, limited to the login step, with
        // REQUEST_LOGIN as its request code.
        page(main).getView().findViewById(R.id.pre_log_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivationActivity2.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(ActivationActivity.STEP_LOGIN, login.intent.getStringExtra(ActivationActivity.ARG_MAX_STEP));
        assertEquals(MainActivityBase.REQUEST_LOGIN, login.requestCode);
        // The page is held so that the check after the cancelled result can show it was replaced
        // by a new PreLogFragment, not kept.
        Object before = page(main);
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertTrue(page(main) instanceof PreLogFragment);
        assertNotSame(before, page(main));
        // Logged in with nothing bought: the purchase page.
        String session = server.addUser(DictionaryFixture.USER, "secret");
        new User(app).logBySession(DictionaryFixture.USER, session);
        shadowOf(main).receiveResult(login.intent, ActivationActivity.RESULT_LOGGED, null);
        waitForFetchPage(main);

        // Bought, downloaded and hashed: the word list.
        DictionaryFixture.install(app);
        // The session is stored again after DictionaryFixture.install, so the fresh activity sees
        // both the user and the installed dictionary.
        new User(app).logBySession(DictionaryFixture.USER, session);
        assertTrue(page(start()) instanceof MainListFragment);

        // A hashed file no longer matches its download: onFilesNotExist, the purchase page again.
        Realm realm = Products3Realm.getRealm();
        realm.beginTransaction();
        realm.where(ProductModel3.class).findFirst().getCurrent().get(0).setHash("0A1B");
        realm.commitTransaction();
        realm.close();
        waitForFetchPage(start());

        // A downloaded file changed since it was hashed: the hasher page (its work held back).
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        AppBase.getExistingFile("audio.pdb").setLastModified(1000);
        assertTrue(page(start()) instanceof HasherFragment);
    }

    @Test
    public void dictionaryBuiltForAnotherProductKeyShowsTheDatabaseError() throws Exception {
        // Only the stored key changes; data.db stays as it was built, so it no longer opens with
        // the key now on record.
        DictionaryFixture.install(RuntimeEnvironment.getApplication()); // built with the salt of KEY
        Realm realm = Products3Realm.getRealm();
        realm.beginTransaction();
        realm.where(ProductModel3.class).findFirst().setKey("1a2a3");
        realm.commitTransaction();
        realm.close();
        MainActivity main = start();
        assertFalse(page(main) instanceof MainListFragment);
        // The error is read from the standard message view of the most recent dialog.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("خطا در باز کردن فایل دیتابیس", message.getText().toString());
    }
}
