/*
 * Shows a button that opens the web login page in a browser and then asks the hosting activity to
 * finish. The host must implement OnActivityFragmentInteraction, which onAttach checks.
 * onCreateView reads the stored login token and the first unlicensed product id and captures them
 * in the click handler, so the redirect URL reflects the state when the view was built, not when
 * the button is pressed.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.R;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RedirectFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RedirectFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach. onCreateView relies on it already being set.
     */
    private Context context;

    private String token;
    private User user;

    private OnActivityFragmentInteraction mListener;
    Button button;

    public RedirectFragment() {
        // Required empty public constructor
    }

    public static RedirectFragment newInstance() {
        RedirectFragment fragment = new RedirectFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activation_fragment_redirect, container, false);
        new IconDrawable(context, FontAwesomeIcons.fa_refresh)
                .colorRes(R.color.black)
                .actionBarSize();

        user = new User(context);
        token = user.getLoginToken();
        String pid = null;
        // Only the first unlicensed id is used. With a null or empty list, no product parameter is
        // added.
        List<String> unlicensedList = Activation.Builder(context).getUnlicensedIdList();
        if (unlicensedList != null && unlicensedList.size() > 0) {
            pid = unlicensedList.get(0);
        }

        button = (Button) view.findViewById(R.id.activation_redirect_button);
        final String pidForRedirect = pid;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String redirectURL = Connectivity.getLoginURL();
                if ($.notEmpty(token)) {
                    // With a token, the URL gets the encoded user name, a slash and the token,
                    // plus "?p=" and the product id when one was found. Without a token, the bare
                    // login URL is opened.
                    redirectURL += Uri.encode(user.getUser()) + "/" + token;

                    redirectURL += $.notEmpty(pidForRedirect) ? "?p=" + pidForRedirect : "";
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectURL));
                startActivity(browserIntent);
                // The null check covers a click that arrives after onDetach has cleared the
                // listener.
                if (mListener != null) mListener.finish();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Throwing here stops a host without the callback before onCreateView ever runs.
        if (context instanceof OnActivityFragmentInteraction) {
            mListener = (OnActivityFragmentInteraction) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnActivityFragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
        mListener = null;
    }
}
