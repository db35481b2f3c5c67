/*
 * Checks ConnectivityBase under Robolectric: what prepare writes into its request JSON with and
 * without a logged user, how a response that reaches a paused screen is handed to the instance
 * resumed on the same Activity, and that MCrypt and EncImp round-trip binary data and non-ASCII
 * text. The first test sets AppBase.init, the secure ANDROID_ID and the CurrentSingleton state
 * before each prepare call, and reads the request field that call rebuilds.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ir.sybevio.Current;
import ir.sybevio.inside.sharedlibs.AppBase;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectivityBaseTest {

    @Test
    public void prepareSendsCommonFieldsAndUserOnlyWhenLogged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppBase.init(app, "ir.sybevio.germandic", null, null, null, false);
        // prepare copies this value into the device_id field, as the first group of assertions
        // checks.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // An empty anonymous subclass is enough here, since the test only needs an instance; its
        // first argument comes back as the platform field.
        ConnectivityBase connectivity = new ConnectivityBase("android", "login", "test") {
        };

        // With no Current set, prepare leaves username and session_id out and sends application_id
        // 0.
        CurrentSingleton.getInstance().setCurrent(null);
        connectivity.prepare(app);
        JSONObject request = connectivity.request;
        assertEquals("android", request.getString("platform"));
        assertEquals(0, request.getInt("application_id"));
        assertEquals("device-1", request.getString("device_id"));
        assertFalse(request.has("username"));
        assertFalse(request.has("session_id"));

        // A Current is set and a session login stored first; the second prepare on the same object
        // then adds the user fields, and application_id reads 2.
        CurrentSingleton.getInstance().setCurrent(new Current());
        new User(app).logBySession("user@example.com", "s-1");
        connectivity.prepare(app);
        request = connectivity.request;
        assertEquals(2, request.getInt("application_id"));
        assertEquals("user@example.com", request.getString("username"));
        assertEquals("s-1", request.getString("session_id"));
    }

    @Test
    public void aPausedScreensResultGoesOnceToTheScreenResumedInItsPlace() throws Exception {
        // Collects every response that either Getter hands to onResponse, so a repeated delivery
        // would show up as a second entry.
        List<JSONObject> received = new ArrayList<>();
        class Getter extends ConnectivityBase {
            Getter() {
                super("android", "check", "screen");
            }

            @Override
            public void onResponse(JSONObject response) {
                received.add(response);
            }
        }
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Getter old = new Getter(), recreated = new Getter();
        // old is paused before recreated resumes on the same Activity, as when a screen is
        // rebuilt; recreated then reports that Activity as its parent.
        old.resume(activity);
        old.pause();
        recreated.resume(activity);
        assertSame(activity, recreated.getParentAsActivity());
        // The answer reaches the listener of the paused instance; the final size of 1 shows it is
        // delivered once, even though recreated is paused and resumed again afterwards.
        old.listener.onResponse(new JSONObject());
        recreated.pause();
        recreated.resume(activity);
        assertEquals(1, received.size());
    }

    @Test
    public void cipherKeepsZeroBytesAndNonAsciiText() throws Exception {
        MCrypt padded = new MCrypt(new byte[16], new byte[16], true);
        byte[] data = {1, 0, 2};
        // decrypt takes hex, so the encrypted bytes go through bytesToHex first; the zero byte in
        // the middle of data must come back intact.
        assertArrayEquals(data, padded.decrypt(MCrypt.bytesToHex(padded.encrypt(data))));
        // The ü makes this text non-ASCII, so the round trip through encryptNet and decryptNet has
        // to keep multi-byte characters intact.
        String request = "{\"username\":\"jürgen@mail.test\"}";
        assertEquals(request, EncImp.decryptNet(EncImp.encryptNet(request)));
    }
}
