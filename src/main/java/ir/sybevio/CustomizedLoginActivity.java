/*
 * A login screen that adds a password-reset handler and shows its own background image, loaded
 * with Picasso before the base class's background setup runs.
 */
package ir.sybevio;

import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.connect.LoginActivity;

/**
 * {@link LoginActivity} with the app's own background and password-reset link.
 */
public class CustomizedLoginActivity extends LoginActivity {
    @Override
    protected void prepareViews() {
        super.prepareViews();
        // The base class may return no reset view, so the listener is only attached when one
        // exists.
        View forgetPassword = getForgetPassword();
        if (forgetPassword != null) {
            forgetPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the reset page using the application context instead of this activity.
                    AppBase.openUrl(AppBase.getAppContext(), "http://dictionary-vendor.example/login/forget");
                }
            });
        }
    }

    @Override
    protected void prepareBackground(ImageView background) {
        // Any exception from the scale-type change or image load is printed and swallowed, so
        // super.prepareBackground still runs.
        try {
            // The MATRIX scale type is set before the image is loaded into the view.
            background.setScaleType(ImageView.ScaleType.MATRIX);

            Picasso.with(this).load(R.drawable.dic_de_bg4).into(background);
            background.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.prepareBackground(background);
    }
}
