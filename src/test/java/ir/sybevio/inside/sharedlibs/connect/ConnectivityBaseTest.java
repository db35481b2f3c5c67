package ir.sybevio.inside.sharedlibs.connect;

import android.app.Application;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ir.sybevio.Current;
import ir.sybevio.inside.sharedlibs.AppBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectivityBaseTest {

    @Test
    public void prepareSendsCommonFieldsAndUserOnlyWhenLogged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppBase.init(app, "ir.sybevio.germandic", null, null, null, false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ConnectivityBase connectivity = new ConnectivityBase("android", "login", "test") {
        };

        CurrentSingleton.getInstance().setCurrent(null);
        connectivity.prepare(app);
        JSONObject request = connectivity.request;
        assertEquals("android", request.getString("platform"));
        assertEquals(0, request.getInt("application_id"));
        assertEquals("device-1", request.getString("device_id"));
        assertFalse(request.has("username"));
        assertFalse(request.has("session_id"));

        CurrentSingleton.getInstance().setCurrent(new Current());
        new User(app).logBySession("user@example.com", "s-1");
        connectivity.prepare(app);
        request = connectivity.request;
        assertEquals(2, request.getInt("application_id"));
        assertEquals("user@example.com", request.getString("username"));
        assertEquals("s-1", request.getString("session_id"));
    }
}
