package ir.sybevio;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.sybevio.leitner.LeitnerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start harness (not a test; see README): does the host's part and starts the app as Android
 * would. The back-end and Leitner stand-ins run, germandic.domain points the app at the back end,
 * MyApp is created from the manifest, the services it starts are run, the launcher MainActivity
 * is launched, and the texts of the first screen are printed. With -Dstart=installed the user has
 * logged in and bought, downloaded and hashed the dictionary first (DictionaryFixture.install).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends WithBackEnd {
    private static final List<Service> services = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (File file : DictionaryFixture.serverFiles(app).listFiles())
            Files.copy(file.toPath(), new File(served, file.getName()).toPath());
        LeitnerStandIn.install();
        DictionaryFixture.bindDownloader(app);
        if ("installed".equals(System.getProperty("start"))) {
            server.addUser(DictionaryFixture.USER, "password");
            server.recordPurchase(DictionaryFixture.USER, DictionaryFixture.KEY);
            DictionaryFixture.install(app);
        }

        // the services MyApp started; the host keeps them alive
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            services.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, services.size() + 1).get());

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        System.out.println("== First screen of " + main.getClass().getName() + " ==");
        print(main.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog ==");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
