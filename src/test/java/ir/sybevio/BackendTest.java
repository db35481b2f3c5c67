package ir.sybevio;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import backend.BackendServer;
import ir.sybevio.dolphinenglishdic.MainActivityBase;
import ir.sybevio.dolphinenglishdic.OurFragments;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.connect.LoginActivity;
import ir.sybevio.inside.sharedlibs.connect.User;
import ir.sybevio.inside.sharedlibs.settings.SettingsRealm;
import ir.sybevio.products.ProductModel3;
import ir.sybevio.products.Products3;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account, purchase and update jobs against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        File files = Files.createTempDirectory("backend").toFile();
        Files.write(new File(files, "data.db").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(files, "audio.pack").toPath(), new byte[]{4, 5});
        server = new BackendServer(0, files);
        server.start();
        // read by MyApp, which Robolectric creates after this for each test
        System.setProperty("germandic.domain", server.getDomain());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("germandic.domain");
    }

    /** Volley answers on its own threads and delivers on the main looper. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void signUpThenLogInKeepsTheSession() throws Exception {
        final LoginActivity login = Robolectric.setupActivity(CustomizedLoginActivity.class);
        View signup = login.findViewById(R.id.signup_button);
        signup.performClick();
        ((EditText) login.findViewById(R.id.email)).setText("reader@mail.test");
        signup.performClick();
        waitFor(() -> login.findViewById(R.id.send_activation).getVisibility() == View.VISIBLE);

        ((EditText) login.findViewById(R.id.password)).setText(server.getPassword("reader@mail.test"));
        login.findViewById(R.id.signin_button).performClick();
        final User user = new User(login);
        waitFor(user::logged);
        assertEquals("reader@mail.test", user.getUser());
    }

    @Test
    public void purchaseCheckOffersTheBuyPageThenStoresTheBoughtProduct() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new User(app).logBySession("buyer@mail.test", server.addUser("buyer@mail.test", "secret"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        waitFor(() -> {
            Button buy = main.findViewById(R.id.button2);
            return buy != null && buy.isEnabled() && main.getString(R.string.ready_to_buy).equals(buy.getText().toString());
        });

        main.findViewById(R.id.button2).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertTrue(browser.getDataString().startsWith("http://" + server.getDomain() + "/login/app/buyer%40mail.test/"));

        server.recordPurchase("buyer@mail.test", "12a34a56");
        controller.pause().resume(); // back from the browser
        waitFor(() -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(android.support.design.R.id.container);
            return shown instanceof OurFragments
                    && ((OurFragments) shown).whichFragment() == MainActivityBase.AttachedFragment.DOWNLOAD;
        });
        Products3 products = new Products3();
        ProductModel3 dictionary = products.getProductByPID("DEDIC");
        assertEquals("12a34a56", dictionary.getKey());
        assertEquals(2, dictionary.getLatest().size());
        products.release();
        assertEquals("http://" + server.getDomain() + "/products/DEDIC/",
                app.getSharedPreferences("settings", 0).getString("url_base", null));
    }

    @Test
    public void updateCheckStoresTheLatestVersionAndLogsOutAnInvalidSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.setAppVersion("1.0.4");
        final User user = new User(app);
        user.logBySession("gone@mail.test", "expired");
        Robolectric.buildService(ServiceCheckUpdate.class).create().startCommand(0, 1);
        waitFor(() -> !user.logged());
        assertEquals("1.0.4", SettingsRealm.getOption(app, "dedic_version", null, false));
    }
}
