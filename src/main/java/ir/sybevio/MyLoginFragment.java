/*
 * Adapts the shared LoginFragment with its own layout, a forgot-password link that opens a web
 * page, and a blocked-SMS notice. prepareViews runs the base setup first and then finds these
 * optional views, leaving a field null when its view is absent. updateState then shows the notice
 * only in sign-up states. Invalid logins get a light dialog aligned to the end.
 */
package ir.sybevio;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.Loge;
import ir.sybevio.inside.sharedlibs.connect.LoginFragment;

public class MyLoginFragment extends LoginFragment {
    private TextView blockedSMS;

    private TextView forgetPassword;
    public final static String FORGET_URL = "http://lexicon-app.example/login/forget";

    /**
     * Arguments are set to an empty bundle.
     */
    public static MyLoginFragment newInstance() {
        MyLoginFragment fragment = new MyLoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The base setup runs first. A null view, or a missing id, leaves the matching feature off.
     */
    @Override
    protected void prepareViews(View view) {
        Loge.v(this, "Prepare");
        super.prepareViews(view);

        if (view == null)
            return;

        forgetPassword = (TextView) view.findViewById(R.id.forget_password);
        Loge.v(this, forgetPassword);
        if (forgetPassword != null) {
            forgetPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppBase.openUrl(AppBase.getAppContext(), FORGET_URL);
                }
            });
        }

        blockedSMS = (TextView) view.findViewById(R.id.sms_blocked_info);
    }

    @Override
    protected void updateState(State state) {
        super.updateState(state);
        if (blockedSMS == null)
            return;

        switch (state) {
            case START:
            case LOGIN:
            case LOGGED:
            case CHOOSE:
            case LOGIN_NET:
                blockedSMS.setVisibility(View.GONE);
                break;
            case SIGNUP:
            case SIGNUP_NET:
            case LOGIN_AFTER_SIGNUP:
            case LOGIN_NET_AFTER_SIGNUP:
                blockedSMS.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void showInvalidLogin() {
        new MaterialDialog.Builder(getMyContext())
                .itemsGravity(GravityEnum.END)
                .contentGravity(GravityEnum.END)
                .titleGravity(GravityEnum.END)
                .positiveText(R.string.alert_ok)
                .title(R.string.dialog_invalid_login_title)
                .content(R.string.dialog_invalid_login_text)
                .theme(Theme.LIGHT)
                .build()
                .show();
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_login;
    }
}
