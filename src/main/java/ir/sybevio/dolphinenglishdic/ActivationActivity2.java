/*
 * Customizes the shared activation flow: the app bar is hidden, a bundled background is loaded
 * with Picasso, a local login fragment is attached, and after login a confirmation fragment is
 * shown instead of finishing. That fragment's close button calls back into the activity, which
 * then runs the base class's finish step, so the base finish happens only after the user dismisses
 * the confirmation. Sign-up and login callbacks still run the base class's handling and then
 * record an analytics event through Answers.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.squareup.picasso.Picasso;

import ir.sybevio.MyLoginFragment;
import ir.sybevio.inside.sharedlibs.connect.ActivationActivity;
import ir.sybevio.inside.sharedlibs.connect.LoginFragment;

public class ActivationActivity2 extends ActivationActivity {

    @Override
    protected void prepareActionBar() {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        // The layout may have no app bar, so a missing view is skipped; INVISIBLE hides it but
        // keeps its space in the layout.
        if (appBarLayout != null)
            appBarLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void prepareBackground(ImageView backImageView) {
        // Any failure while loading the image is printed and swallowed, which leaves the view's
        // visibility unchanged.
        try {
            backImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.with(this).load(R.drawable.dic_de_bg).into(backImageView);
            backImageView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void createLoginFragment() {
        attachFragment(MyLoginFragment.newInstance(), 1);
    }

    /**
     * Calls super.finishForLogged directly because this class overrides finishForLogged to show
     * LoggedFragment; calling the override here would attach that fragment again instead of
     * finishing.
     */
    public void onCloseButtonClicked() {
        super.finishForLogged();
    }

    @Override
    protected void finishForLogged() {
        attachFragment(LoggedFragment.newInstance(), 1);
    }

    public static class LoggedFragment extends Fragment {

        public static LoggedFragment newInstance() {

            Bundle args = new Bundle();

            LoggedFragment fragment = new LoggedFragment();
            fragment.setArguments(args);
            return fragment;
        }

        private ActivationActivity2 mParent;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // mParent stays null when the fragment is hosted by any other activity, and then the
            // close button does nothing.
            if (context instanceof ActivationActivity2)
                mParent = (ActivationActivity2) context;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mParent = null;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_logged, container, false);
            Button closeButton = (Button) v.findViewById(R.id.logged_close_button);
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mParent != null)
                            mParent.onCloseButtonClicked();
                    }
                });
            }

            return v;
        }
    }

    @Override
    public void onSignup(String loginInfo) {
        super.onSignup(loginInfo);
        // A null type means the login string was not recognized, so no sign-up event is logged;
        // EMAIL maps to "Email" and every other type maps to "Digits".
        LoginFragment.EmailType emailType = LoginFragment.getAddressType(loginInfo);
        if (emailType != null) {
            Answers.getInstance().logSignUp(new SignUpEvent()
                    .putSuccess(true)
                    .putMethod(emailType == LoginFragment.EmailType.EMAIL ? "Email" : "Digits"));
        }
    }

    @Override
    public void onLoginSuccessful(String loginInfo) {
        super.onLoginSuccessful(loginInfo);
        Answers.getInstance().logLogin(new LoginEvent().putSuccess(true));
    }

}
