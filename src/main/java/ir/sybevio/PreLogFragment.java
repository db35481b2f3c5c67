package ir.sybevio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.sybevio.dolphinenglishdic.ActivationActivity2;
import ir.sybevio.dolphinenglishdic.MainActivityBase;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.connect.ActivationActivity;

/**
 * Shown while nobody is logged in: it opens the login screen, whose result the main activity
 * receives.
 */
public class PreLogFragment extends Fragment {

    public static Fragment newInstance() {
        return new PreLogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pre_log, container, false);
        v.findViewById(R.id.pre_log_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ActivationActivity2.class)
                        .putExtra(ActivationActivity.ARG_MAX_STEP, ActivationActivity.STEP_LOGIN);
                getActivity().startActivityForResult(intent, MainActivityBase.REQUEST_LOGIN);
            }
        });
        return v;
    }
}
