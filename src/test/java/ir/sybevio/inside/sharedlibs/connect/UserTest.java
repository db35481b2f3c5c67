package ir.sybevio.inside.sharedlibs.connect;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserTest {
    // Each SettingsRealm call closes its Realm, so every read comes back from the settings file.
    @Test
    public void sessionIsKeptUntilLogout() {
        Application app = RuntimeEnvironment.getApplication();
        new User(app).logBySession("ali@example.org", "s1");

        User user = new User(app);
        assertTrue(user.logged());
        assertEquals("ali@example.org", user.getUser());

        user.logout();
        assertFalse(new User(app).logged());
        assertNull(new User(app).getUser());
    }
}
