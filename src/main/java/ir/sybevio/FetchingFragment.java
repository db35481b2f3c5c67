/*
 * Drives the purchase check for the product "DEDIC" before any download. A "preparebuy" request
 * asks the back end whether the product is ready to buy or already bought; "ready" with a token
 * switches the button to open a buy page in the browser, and "bought" triggers a "getbought"
 * request that records the product's files, download base URL and total size, then asks the host
 * to create the download fragment. The buy state, token and a flag marking an opened browser link
 * are kept across recreation, and returning from the browser re-runs the check. Both request
 * classes reach back into the fragment through getParent() to switch between wait, error and
 * ready-to-buy states.
 */
package ir.sybevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;

import ir.sybevio.dolphinenglishdic.Dictionaries;
import ir.sybevio.dolphinenglishdic.MainActivityBase;
import ir.sybevio.dolphinenglishdic.OurFragments;
import ir.sybevio.germandic.R;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.Loge;
import ir.sybevio.inside.sharedlibs.connect.Connectivity;
import ir.sybevio.inside.sharedlibs.connect.ConnectivityBase;
import ir.sybevio.inside.sharedlibs.connect.ExtendedFragment;
import ir.sybevio.inside.sharedlibs.connect.User;
import ir.sybevio.products.ProductModel3;
import ir.sybevio.products.Products3;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchingFragment extends ExtendedFragment implements OurFragments {

    Button button;
            ProgressBar progressBar;
            TextView infoText;

    private Context context;

    /**
     * Keys under which the buy state, token and opened-link flag are saved and restored.
     */
    private static final String READY_BUY_BUNDLE = "FetchFragment.ready";
    private static final String URL_TOKEN_BUNDLE = "FetchFragment.token";
    private static final String LINK_OPENED_BUNDLE = "FetchFragment.link_opened";
    private BoughtProductGetter getter;
    /**
     * True once a preparebuy response returned "ready" with a token; it turns the button from
     * retry into open-buy-page.
     */
    private boolean buyIsReady = false;

    private String token = null;
    /**
     * Set when the buy page is opened in the browser, so that onResume re-queries the status on
     * return.
     */
    private boolean linkOpened = false;



    public FetchingFragment() {
        // Required empty public constructor
    }

    public static FetchingFragment newInstance() {
        FetchingFragment fragment = new FetchingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Wait state: the button is disabled while a request is in flight.
     */
    private void waitMode()
    {
        button.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        infoText.setText(R.string.wait_to_receive_information);
    }

    private void errorMode()
    {
        errorMode(R.string.connection_error);
    }
    /**
     * Error state: the button is enabled again so the user can retry.
     */
    private void errorMode(@StringRes int stringID)
    {
        button.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        infoText.setText(stringID);
    }

    /**
     * Ready-to-buy state; token must already hold the value from the response, because the button
     * click passes it to openBuyUrl().
     */
    private void prebuy()
    {
        progressBar.setVisibility(View.GONE);
        button.setEnabled(true);
        button.setText(R.string.ready_to_buy);
        infoText.setText(R.string.ready_to_buy_text);
        buyIsReady = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The token is only saved when non-null, and restoring falls back to an empty string.
        outState.putBoolean(READY_BUY_BUNDLE, buyIsReady);
        if (token != null)
            outState.putString(URL_TOKEN_BUNDLE, token);

        outState.putBoolean(LINK_OPENED_BUNDLE, linkOpened);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(getClass().getSimpleName(), "FetchFragment resumed...");

        // Coming back after the buy page was opened sends a fresh preparebuy request to learn
        // whether the purchase went through; the flag is then cleared so the next resume does not
        // repeat it.
        if (linkOpened)
        {
            retry();
            linkOpened = false;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_fetch_info, parent, false);

        button = (Button) mainView.findViewById(R.id.button2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // One button serves both purposes: it opens the buy page when ready, otherwise it
                // resends the status request.
                if (buyIsReady)
                {
                    // At this point, we have a token.
                    openBuyUrl(token);
                }
                else
                    retry();
            }
        });

        progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);
        infoText = (TextView) mainView.findViewById(R.id.textView);

        // The button stays disabled until a response or restored state enables it.
        button.setEnabled(false);
        progressBar.setVisibility(View.GONE);

        // A restored ready state with no opened link is shown as is, without a new request; an
        // opened link skips this so the status is queried again.
        if (savedInstanceState != null)
        {
            linkOpened = savedInstanceState.getBoolean(LINK_OPENED_BUNDLE, false);

            if (!linkOpened)
            {
                buyIsReady = savedInstanceState.getBoolean(READY_BUY_BUNDLE, false);
                if (buyIsReady) {
                    token = savedInstanceState.getString(URL_TOKEN_BUNDLE, "");
                    prebuy();
                    return mainView;
                }
            }
        }


        query = new BuyQueryGetter("DEDIC");
        registerConnectivity(query);

        // The request goes out on a fresh start, after an opened link, or when the new query does
        // not report itself active.
        if (savedInstanceState == null || !query.isActive() || linkOpened)
            query.prepareAndSend(context);
        else
        {
            // In this branch the query reports itself active, so the first test fails and the wait
            // state is shown.
            if (!query.isActive() && !query.hasActiveRequest())
                errorMode();
            else
                waitMode();
        }

        return mainView;
    }

    private void retry()
    {
        // A detached fragment has no context to send with, so nothing happens.
        if (context == null)
            return;

        if (query != null)
        {
            // Failures while cancelling the old query are printed and ignored so a new query is
            // still created and sent.
            try {
                query.cancel();
                unregisterConnectivity(query);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        query = new BuyQueryGetter("DEDIC");
        registerConnectivity(query);
        query.prepareAndSend(context);
    }

    private OnFragmentInteractionListener mListener;

    private BuyQueryGetter query;

    public interface OnFragmentInteractionListener {
        void createDownloadFragment();
        void onLoginUnsuccessful();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        this.context = context;
    }

    @Override
    public void onDetach() {
        // Clearing both references lets callbacks arriving after detach see null.
        super.onDetach();
        mListener = null;
        this.context = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public Dictionaries getLanguage() {
        return null;
    }

    @Override
    public MainActivityBase.AttachedFragment whichFragment() {
        return MainActivityBase.AttachedFragment.ACTIVATION;
    }

    @Override
    public int getStyleID() {
        return 0;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Sends "preparebuy" with platform "1" and handles the ready, bought and failure outcomes for
     * its parent fragment.
     */
    private static class BuyQueryGetter extends ConnectivityBase
    {
        BuyQueryGetter(String PID) {
            super(platform, classMethod, PID);
        }

        public static final String platform = "1";
        public static final String classMethod = "preparebuy";

        public static final String JSON_REQUEST_PID = "pid";
        public static final String JSON_DEMO_MODE = "demo_request";

        public static final String JSON_PREPARE_BUY_RESULT = "buy_result";
        public static final String JSON_PREPARE_BUY_RESULT_VALUE_READY = "ready";
        public static final String JSON_PREPARE_BUY_RESULT_VALUE_BOUGHT = "bought";

        /**
         * If result == ready, then this is provided
         */
        public static final String JSON_PREPARE_LOGIN_TOKEN = "token";


        @Override
        public void prepare(Context context) throws JSONException {
            super.prepare(context);

            // The product id is added to the request after the base preparation.
            request.put(JSON_REQUEST_PID, "DEDIC");
        }

        private FetchingFragment getParent()
        {
            return (FetchingFragment) getParentAsFragment();
        }

        @Override
        public void send() {
            // Switches the parent to the wait state before the request goes out.
            if (getParent() != null)
                getParent().waitMode();
            super.send();
        }

        @Override
        public void onAuthError() {
            // The back end refused the session: it is dropped, so the log-in page comes next.
            new User(getParent().context).logout();
            if (getParent().mListener != null)
                getParent().mListener.onLoginUnsuccessful();
        }

        @Override
        public void onResponse(JSONObject json) {
            FetchingFragment parent = getParent();
            // A response arriving after the fragment is gone is ignored.
            if (parent == null) return;

            if (forceLogin(json)) {
                // Make Flag false. It means that currently there is no opened url.
                parent.linkOpened = false;

                String result = getSafeString(json, JSON_PREPARE_BUY_RESULT, null);

                // if Ready to buy ...
                if (JSON_PREPARE_BUY_RESULT_VALUE_READY.equals(result)) {
                    String token = getSafeString(json, JSON_PREPARE_LOGIN_TOKEN, null);
                    // A "ready" result without a token is not accepted and falls through to the
                    // error path below.
                    if ($.notEmpty(token))
                    {
                        parent.token = token;
                        parent.prebuy();
                        return;
                    }
                } else if (JSON_PREPARE_BUY_RESULT_VALUE_BOUGHT.equals(result)) {
                    parent.getKey();
                    return;
                }

                // Any other result, a missing one, or "ready" with an empty token ends in the
                // parent's connection-error state.
                onErrorResponse(new VolleyError("Unknown"));

            } else {
                // forceLogin() returned false: report the failed login
                if (parent.mListener != null)
                    parent.mListener.onLoginUnsuccessful();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            getParent().errorMode();
        }
    }


    /**
     * A previous getbought request is cancelled and unregistered before a new one is registered
     * and sent, so only one is active.
     */
    private void getKey()
    {
        if (getter != null)
        {
            try {
                getter.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            unregisterConnectivity(getter);
            getter = null;
        }

        getter = new BoughtProductGetter("DEDIC");
        registerConnectivity(getter);
        getter.prepareAndSend(context);
    }

    private void openBuyUrl(String token) {
        // Nothing happens without a context or a token.
        if (context == null || $.empty(token))    return;
        final User user = new User(context);
        // The URL is the login URL, the encoded user name, a slash, the token and "?p=DEDIC"; for
        // user "a b" and token "t1" it ends in "a%20b/t1?p=DEDIC".
        String url = Connectivity.getLoginURL() + Uri.encode(user.getUser()) + "/" + token + "?p=DEDIC";

        AppBase.openUrl(context, url);
        // Marks the link as opened so onResume re-queries when the user returns.
        linkOpened = true;
    }

    /**
     * Sends "getbought" with platform "1" and stores the bought product's file list and download
     * details before handing over to the download page.
     */
    private static class BoughtProductGetter extends ConnectivityBase
    {
        public BoughtProductGetter(String PID)
        {
            super(platform, myMethod, PID);
        }

        public static final String platform = "1";
        public static final String myMethod = "getbought";

        public static final String JSON_REQUEST_PID = "pid";

        public static final String JSON_GET_BOUGHT_PID = "pid";

        /**
         * File list
         */
        public static final String JSON_GET_BOUGHT_FILES = "files";


        private static final String JSON_FILEITEM_FILENAME = "filename";
        private static final String JSON_FILEITEM_VERSION = "version";
        private static final String JSON_FILEITEM_SIZE = "size";
        private static final String JSON_FILEITEM_HASH = "hash";

        /**
         * The base url used for downloading files.
         */
        public static final String JSON_GET_BOUGHT_DOWNLOAD_URL_BASE = "url";


        @Override
        public void prepare(Context context) throws JSONException {
            super.prepare(context);
            request.put(JSON_REQUEST_PID, "DEDIC");
        }

        private FetchingFragment getParent()
        {
            return (FetchingFragment) getParentAsFragment();
        }

        @Override
        public void send() {
            if (getParent() != null)
                getParent().waitMode();
            super.send();
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            getParent().errorMode();
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            FetchingFragment parent = getParent();
            // The response is dropped silently unless forceLogin() accepts it, the parent still
            // exists and the returned pid is "DEDIC".
            if (!forceLogin(jsonObject) || parent == null || !"DEDIC".equals(getSafeString(jsonObject, JSON_GET_BOUGHT_PID, null))) return;


            Products3 products;
            try {
                products = new Products3();
            } catch (Products3.RealmError realmError) {
                realmError.printStackTrace();
                return;
            }

            products.createNewProduct(jsonObject);
            ProductModel3 model = products.getProductByPID("DEDIC");
            // No stored model for "DEDIC" after creating it from the response shows the error_108
            // message.
            if (model == null) {
                // something bad was happened
                parent.onGetBoughtError();
                return;
            }

            // clear old list
            products.clearLatestList(model);

            // get url base
            String urlBase = getSafeString(jsonObject, JSON_GET_BOUGHT_DOWNLOAD_URL_BASE, null);

            // add new
            ArrayList<JSONObject> files = getSafeArray(jsonObject, JSON_GET_BOUGHT_FILES);
            if ($.notEmpty(files)) {
                // Sizes are summed into a long, with a missing size counted as 0: files of 1000
                // and 2500 give a total of 3500.
                long totalSize = 0;
                for (JSONObject file : files) {
                    products.addLatestFile(file, model);
                    totalSize += getSafeInteger(file, JSON_FILEITEM_SIZE, 0);
                }

                // The base URL is written only when non-empty; an empty file list leaves the
                // stored base URL and total size unchanged.
                SharedPreferences settings = parent.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                if (settings != null) {
                    SharedPreferences.Editor editor = settings.edit();

                    if ($.notEmpty(urlBase))
                        editor.putString("url_base", urlBase);

                    Loge.v(this, "Url Base:", urlBase);

                    editor.putLong("total_size", totalSize);
                    editor.apply();
                }
            }

            // The product store is released before the host is told to create the download
            // fragment, which happens even when the file list is empty.
            products.release();

            if (parent.mListener != null)
                parent.mListener.createDownloadFragment();
        }
    }

    /**
     * Shown when the product model cannot be found after a getbought response.
     */
    private void onGetBoughtError()
    {
        errorMode(R.string.error_108);
    }
}
