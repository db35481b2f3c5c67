package ir.sybevio.dolphinenglishdic;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ir.sybevio.CustomizedLoginActivity;
import ir.sybevio.inside.sharedlibs.connect.ActivationActivity;
import ir.sybevio.inside.sharedlibs.connect.DownloadingFragment;
import ir.sybevio.inside.sharedlibs.connect.RedirectFragment;
import ir.sybevio.inside.sharedlibs.connect.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivationScreensTest {

    private static View page(ActivationActivity2 activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.activation_fragment_container).getView();
    }

    private static View show(ActivationActivity2 activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.activation_fragment_container, fragment).commitNow();
        return fragment.getView();
    }

    @Test
    public void loginScreensShowTheirViews() {
        CustomizedLoginActivity login = Robolectric.buildActivity(CustomizedLoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.activation_background).getVisibility());
        login.findViewById(R.id.signin_button).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.password_container).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.forget_password).getVisibility());

        Intent loginOnly = new Intent(RuntimeEnvironment.getApplication(), ActivationActivity2.class)
                .putExtra(ActivationActivity.ARG_MAX_STEP, ActivationActivity.STEP_LOGIN);
        ActivationActivity2 activation = Robolectric.buildActivity(ActivationActivity2.class, loginOnly).setup().get();
        assertEquals(View.INVISIBLE, activation.findViewById(R.id.appbar).getVisibility());
        assertEquals(View.VISIBLE, activation.findViewById(R.id.activation_background).getVisibility());
        View form = page(activation);
        TextView smsBlocked = form.findViewById(R.id.sms_blocked_info);
        assertEquals(View.GONE, smsBlocked.getVisibility());
        form.findViewById(R.id.signup_button).performClick();
        assertEquals(View.VISIBLE, smsBlocked.getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.email_container).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.password_container).getVisibility());

        activation.finishForLogged();
        assertTrue(page(activation).findViewById(R.id.logged_close_button) instanceof Button);
    }

    @Test
    public void activationStepsShowTheirViews() {
        new User(RuntimeEnvironment.getApplication()).logBySession("ali@example.com", "s1");
        ActivationActivity2 activation = Robolectric.buildActivity(ActivationActivity2.class).setup().get();
        View products = page(activation);
        assertTrue(products.findViewById(R.id.download_files_list) instanceof RecyclerView);
        assertTrue(products.findViewById(R.id.activation_download_start_download) instanceof Button);

        DownloadingFragment downloading = DownloadingFragment.newInstance();
        View progress = show(activation, downloading);
        downloading.onProgress(500, 0);
        assertEquals("50%", ((TextView) progress.findViewById(R.id.activation_downloading_percent)).getText().toString());
        downloading.showHashing();
        assertEquals(View.VISIBLE, progress.findViewById(R.id.activation_downloading_hashing).getVisibility());
        assertEquals(View.GONE, ((View) progress.findViewById(R.id.activation_downloading_progress).getParent()).getVisibility());

        assertTrue(show(activation, RedirectFragment.newInstance()).findViewById(R.id.activation_redirect_button) instanceof Button);
    }
}
