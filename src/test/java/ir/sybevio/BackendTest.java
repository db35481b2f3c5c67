/*
 * Runs the account, purchase and update flows through the real activities and services against the
 * local back end that server and served stand for, inherited from WithBackEnd. Each test taps
 * views through Robolectric. DictionaryFixture.waitFor then runs the main looper until the next
 * answer from the network threads has shown up on screen or in storage. The tests share
 * process-wide state: the back end's users and purchases, the Connectivity domain, the Current
 * held by CurrentSingleton, FileDownloader's message flow and ConnectingFragment's static started
 * flag. serveFiles must run before the tests so that the served files have small known contents.
 */
package ir.sybevio;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;


import ir.sybevio.dolphinenglishdic.ActivationActivity2;
import ir.sybevio.dolphinenglishdic.MainActivityBase;
import ir.sybevio.dolphinenglishdic.OurFragments;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.connect.Activation;
import ir.sybevio.inside.sharedlibs.connect.ActivationActivity;
import ir.sybevio.inside.sharedlibs.connect.ConnectingFragment;
import ir.sybevio.inside.sharedlibs.connect.Connectivity;
import ir.sybevio.inside.sharedlibs.connect.CurrentSingleton;
import ir.sybevio.inside.sharedlibs.connect.LoginActivity;
import ir.sybevio.inside.sharedlibs.connect.Product;
import ir.sybevio.inside.sharedlibs.connect.User;
import ir.sybevio.inside.sharedlibs.settings.SettingsRealm;
import ir.sybevio.products.ProductModel3;
import ir.sybevio.products.Products3;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static ir.sybevio.DictionaryFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account, purchase and update jobs against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest extends WithBackEnd {
    /**
     * Runs once, before any test of the class. It overwrites the two served files with a few known
     * bytes, so the activation download test can compare what lands on the device byte for byte
     * with 1, 2, 3 and 4, 5.
     */
    @BeforeClass
    public static void serveFiles() throws Exception {
        Files.write(new File(served, "data.db").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(served, "audio.pack").toPath(), new byte[]{4, 5});
    }

    /**
     * FileDownloader's service runs in this process here: creating it makes the service side the
     * receiver of download messages, which are the app side's (FileDownloader hands them to it once).
     */

    private static Fragment page(MainActivity main) {
        // Returns the fragment now in the main activity's container. Tests poll its type to learn
        // which page MainActivity switched to after an answer arrived.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Gives the text of the latest dialog's android.R.id.message view. It gives "" when no dialog
     * has been shown yet or the dialog has no such view, so a waitFor condition calling startsWith
     * on it never throws while the dialog is still to come.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * Reads the stepper view's private currentStep field by reflection. The activation tests
     * expect 2 on the redirect page, 3 on the file list and 4 once the download is done.
     */
    private static int step(ActivationActivity2 activation) {
        return ReflectionHelpers.getField(activation.findViewById(R.id.activation_stepper), "currentStep");
    }

    /**
     * The email sign-up path. The forget-password link must open a browser on the vendor's page.
     * After the sign-up the account's password is entered, and the test checks that a fresh User
     * read from storage reports the same address as logged in.
     */
    @Test
    public void signUpThenLogInKeepsTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final LoginActivity login = Robolectric.setupActivity(CustomizedLoginActivity.class);
        login.findViewById(R.id.forget_password).performClick();
        assertEquals("http://dictionary-vendor.example/login/forget", shadowOf(app).getNextStartedActivity().getDataString());
        View signup = login.findViewById(R.id.signup_button);
        // The first tap comes before any address is typed. Only after the second tap, with the
        // email set, does the test wait for the send-activation view to appear.
        signup.performClick();
        ((EditText) login.findViewById(R.id.email)).setText("reader@mail.test");
        signup.performClick();
        waitFor(() -> login.findViewById(R.id.send_activation).getVisibility() == View.VISIBLE);

        ((EditText) login.findViewById(R.id.password)).setText(server.getPassword("reader@mail.test"));
        login.findViewById(R.id.signin_button).performClick();
        // Built after the click, the User is only a reader of the stored login state, and logged()
        // is polled until the sign-in answer has been saved.
        final User user = new User(login);
        waitFor(user::logged);
        assertEquals("reader@mail.test", user.getUser());
    }

    /**
     * The sign-in button must be disabled while a request is pending. A recreated activity, as
     * after a rotation, must bring it back enabled; otherwise the form would stay dead. The first
     * tap, on empty fields, comes before the credentials are typed.
     */
    @Test
    public void aLogInPendingAtRotationLeavesTheFormUsable() throws Exception {
        ActivityController<CustomizedLoginActivity> controller = Robolectric.buildActivity(CustomizedLoginActivity.class).setup();
        LoginActivity login = controller.get();
        login.findViewById(R.id.signin_button).performClick();
        ((EditText) login.findViewById(R.id.email)).setText("reader@mail.test");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.signin_button).performClick();
        assertFalse(login.findViewById(R.id.signin_button).isEnabled());
        assertTrue(controller.recreate().get().findViewById(R.id.signin_button).isEnabled());
    }

    /**
     * The number typed with a leading plus must still read the same in the field once the sign-up
     * answer has made the login information visible.
     */
    @Test
    public void aPhoneWithAPlusSignsUpAsTyped() throws Exception {
        ActivationActivity2 login = Robolectric.setupActivity(ActivationActivity2.class);
        View signup = login.findViewById(R.id.signup_button);
        signup.performClick();
        ((EditText) login.findViewById(R.id.email)).setText("+4930123456");
        signup.performClick();
        waitFor(() -> login.findViewById(R.id.login_information).getVisibility() == View.VISIBLE);
        assertEquals("+4930123456", ((EditText) login.findViewById(R.id.email)).getText().toString());
    }

    /**
     * The login-only screen reached from the pre-log page. It covers a rejected password, an
     * unreachable server, a good login, and the result handed back that moves MainActivity on to
     * fetching.
     */
    @Test
    public void loginOnlyScreenReportsErrorsThenReturnsLoggedToTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pre-log button exists only once MainActivity has settled on the pre-log page for a
        // user who is not logged in.
        waitFor(() -> main.findViewById(R.id.pre_log_button) != null);
        main.findViewById(R.id.pre_log_button).performClick();
        // The intent MainActivity started for a result is used to build ActivationActivity2. That
        // intent is what puts it in login-only mode, with the app bar invisible and the activation
        // background shown.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivationActivity2 login = Robolectric.buildActivity(ActivationActivity2.class, intent).setup().get();
        assertEquals(View.INVISIBLE, login.findViewById(R.id.appbar).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.activation_background).getVisibility());
        login.findViewById(R.id.forget_password).performClick();
        assertEquals(MyLoginFragment.FORGET_URL, shadowOf(app).getNextStartedActivity().getDataString());

        // sign up by phone: the number gets its leading zero, the password comes by SMS
        View signup = login.findViewById(R.id.signup_button);
        signup.performClick();
        // Once the screen is in sign-up mode, the note about blocked SMS is visible.
        assertEquals(View.VISIBLE, login.findViewById(R.id.sms_blocked_info).getVisibility());
        ((EditText) login.findViewById(R.id.email)).setText("9121234567");
        signup.performClick();
        TextView info = login.findViewById(R.id.login_information);
        waitFor(() -> info.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.signup_ok_sms), info.getText().toString());

        EditText password = login.findViewById(R.id.password);
        View signin = login.findViewById(R.id.signin_button);
        // A wrong password must bring up a MaterialDialog titled with the invalid-login string,
        // not a toast.
        password.setText("wrong");
        signin.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals(login.getString(R.string.dialog_invalid_login_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        Connectivity.init("127.0.0.1:1"); // nothing listens there
        // The stored password is looked up under 09121234567, which shows the sign-up saved the
        // number with the zero added.
        password.setText(server.getPassword("09121234567"));
        signin.performClick();
        waitFor(() -> login.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));

        // With the real domain back, the same tap and password now succeed and show the close
        // button of the logged page.
        Connectivity.init(server.getDomain());
        signin.performClick();
        waitFor(() -> login.findViewById(R.id.logged_close_button) != null);
        login.findViewById(R.id.logged_close_button).performClick();
        // Closing the logged page sets RESULT_LOGGED and finishes the activity. The test then
        // feeds that result to MainActivity by hand, which must then show FetchingFragment.
        assertEquals(ActivationActivity.RESULT_LOGGED, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        shadowOf(main).receiveResult(intent, ActivationActivity.RESULT_LOGGED, null);
        waitFor(() -> page(main) instanceof FetchingFragment);
    }

    /**
     * The purchase check on the main screen. A logged user without a purchase gets an enabled buy
     * button. After a purchase is recorded and the app resumes, the download page shows, and the
     * product, its two files and the URL base are stored.
     */
    @Test
    public void purchaseCheckOffersTheBuyPageThenStoresTheBoughtProduct() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The session the back end issued for the new user is stored directly, with no trip
        // through the login screen.
        new User(app).logBySession("buyer@mail.test", server.addUser("buyer@mail.test", "secret"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        // The buy button only becomes enabled and labelled ready_to_buy after the purchase check
        // has answered.
        waitFor(() -> {
            Button buy = main.findViewById(R.id.button2);
            return buy != null && buy.isEnabled() && main.getString(R.string.ready_to_buy).equals(buy.getText().toString());
        });

        main.findViewById(R.id.button2).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        // The email sits URL-encoded in the buy page path, so @ appears as %40.
        assertTrue(browser.getDataString().startsWith("https://" + server.getDomain() + "/login/app/buyer%40mail.test/"));

        server.recordPurchase("buyer@mail.test", "12a34a56");
        controller.pause().resume(); // back from the browser
        // After the resume the page must turn into the download fragment, which shows the recorded
        // purchase was found.
        waitFor(() -> {
            Fragment shown = page(main);
            return shown instanceof OurFragments
                    && ((OurFragments) shown).whichFragment() == MainActivityBase.AttachedFragment.DOWNLOAD;
        });
        Products3 products = new Products3();
        ProductModel3 dictionary = products.getProductByPID("DEDIC");
        // The stored key is the one given in recordPurchase, and latest holds the two served
        // files, data.db and audio.pack.
        assertEquals("12a34a56", dictionary.getKey());
        assertEquals(2, dictionary.getLatest().size());
        products.release();
        assertEquals("https://" + server.getDomain() + "/products/DEDIC/",
                app.getSharedPreferences("settings", 0).getString("url_base", null));
    }

    /**
     * An expired session is dropped by two separate paths: the purchase check in MainActivity and
     * the ServiceCheckUpdate service. The update check must also store the version the back end
     * reports.
     */
    @Test
    public void invalidSessionEndsOnTheLogInPageAndTheUpdateCheckLogsItOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.setAppVersion("1.0.4");
        final User user = new User(app);
        // The session value expired is one the back end never issued, so every request made with
        // it is refused.
        user.logBySession("gone@mail.test", "expired");
        // the purchase check, refused for the session, drops it
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> DictionaryFixture.page(main) instanceof PreLogFragment);
        assertFalse(user.logged());

        // The same dead session is stored again, so the update service alone is the one expected
        // to log it out.
        user.logBySession("gone@mail.test", "expired");
        // startCommand passes flags 0 and start id 1.
        ServiceController<ServiceCheckUpdate> service = Robolectric.buildService(ServiceCheckUpdate.class).create().startCommand(0, 1);
        waitFor(() -> !user.logged());
        // Besides logging out, the check stored the back end's app version, 1.0.4, under
        // dedic_version.
        assertEquals("1.0.4", SettingsRealm.getOption(app, "dedic_version", null, false));
        // The service is destroyed so it does not carry on into the following tests.
        service.destroy();
    }

    /**
     * The shared activation flow in two runs. With no purchase, the redirect page sends the user
     * to the buy page for DEDIC. Once a purchase exists, the file list appears, the download runs
     * once, the served bytes land in the bundle folder, and hashing begins.
     */
    @Test
    public void activationFlowRedirectsTheUnlicensedThenDownloadsTheBoughtFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new User(app).logBySession("flow@mail.test", server.addUser("flow@mail.test", "secret"));
        // the app's Current installs no products through this flow; the shared flow is run with one that does
        CurrentSingleton.getInstance().setCurrent(new Current() {
            @Override
            public boolean shouldNewProductBeInstalled(String productName) {
                return true;
            }
        });
        Activation.Builder(app).register(new Product("DEDIC", 1, new ArrayList<>(), ""));

        // nothing new to download while a product has no key: the redirect page opens the buy page
        ActivationActivity2 redirect = Robolectric.setupActivity(ActivationActivity2.class);
        waitFor(() -> redirect.findViewById(R.id.activation_redirect_button) != null);
        // Step 2 is the redirect step, reached because there is nothing to download yet.
        assertEquals(2, step(redirect));
        redirect.findViewById(R.id.activation_redirect_button).performClick();
        String url = shadowOf(app).getNextStartedActivity().getDataString();
        // The buy page URL carries the encoded email in its path and the product id as the query
        // ?p=DEDIC. The message argument shows the full URL if the check fails.
        assertTrue(url, url.startsWith("https://" + server.getDomain() + "/login/app/flow%40mail.test/") && url.endsWith("?p=DEDIC"));
        assertTrue(redirect.isFinishing());

        // The purchase's key lets a second activation activity reach step 3 with the two served
        // files listed.
        server.recordPurchase("flow@mail.test", "3a4");
        ActivationActivity2 activation = Robolectric.setupActivity(ActivationActivity2.class);
        waitFor(() -> activation.findViewById(R.id.download_files_list) != null
                && activation.findViewById(R.id.download_files_list).getVisibility() == View.VISIBLE);
        assertEquals(3, step(activation));
        assertEquals(2, ((RecyclerView) activation.findViewById(R.id.download_files_list)).getAdapter().getItemCount());
        assertFalse(Activation.Builder(app).isAnyUnlicensed()); // registered again, with its key

        ShadowStatFs.registerStats(app.getFilesDir(), 100, 100, 100); // free space for the files
        // Must run in every test that downloads, since FileDownloader points its message flow back
        // at the app only once per run.
        DictionaryFixture.bindDownloader(app);
        View start = activation.findViewById(R.id.activation_download_start_download);
        start.performClick();
        start.performClick(); // a double tap starts one download
        // Waits for the completion dialog, whose message starts with the expected text.
        waitFor(() -> dialogMessage().startsWith("دانلود فایلها انجام شد"));
        assertEquals(4, step(activation));
        assertEquals("100%", ((TextView) activation.findViewById(R.id.activation_downloading_percent)).getText().toString());
        // The files are saved under the external files dir in bundles/DEDIC, with exactly the
        // bytes serveFiles wrote.
        File bundle = new File(app.getExternalFilesDir(null), "bundles/DEDIC");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(bundle, "data.db").toPath()));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(bundle, "audio.pack").toPath()));
        // After the download the hashing indicator is visible, so checking the files has begun.
        assertEquals(View.VISIBLE, activation.findViewById(R.id.activation_downloading_hashing).getVisibility());
    }

    /**
     * Leaving the activation screen while a download runs must not crash any thread. The download
     * must still end, clearing ConnectingFragment's static started flag so a later download can
     * start.
     */
    @Test
    public void anActivationDownloadLeftMidwayStillEndsWithoutACrash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new User(app).logBySession("leaver@mail.test", server.addUser("leaver@mail.test", "secret"));
        // Recording the purchase before the activity is built takes it straight to the file list.
        server.recordPurchase("leaver@mail.test", "5b6");
        CurrentSingleton.getInstance().setCurrent(new Current() {
            @Override
            public boolean shouldNewProductBeInstalled(String productName) {
                return true;
            }
        });
        ActivityController<ActivationActivity2> controller = Robolectric.buildActivity(ActivationActivity2.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.download_files_list) != null
                && controller.get().findViewById(R.id.download_files_list).getVisibility() == View.VISIBLE);
        ShadowStatFs.registerStats(app.getFilesDir(), 100, 100, 100);
        DictionaryFixture.bindDownloader(app);
        List<Throwable> crashes = new ArrayList<>();
        // The old default handler is kept so it can be put back. Meanwhile, uncaught exceptions
        // from any thread, including the downloader's, are collected instead of ending the run.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        controller.get().findViewById(R.id.activation_download_start_download).performClick();
        controller.pause().stop().destroy(); // the user leaves before the files are in
        // the files are checked and the download ends, so another can start
        waitFor(() -> !ReflectionHelpers.<Boolean>getStaticField(ConnectingFragment.class, "started"));
        // The handler is restored before the assertion, so a failing test does not leave it
        // replaced for the others.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Comparing with "[]" puts every collected exception into the failure message.
        assertEquals("[]", crashes.toString());
    }
}
