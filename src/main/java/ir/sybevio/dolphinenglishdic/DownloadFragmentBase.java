/*
 * Abstract fragment base that draws one of three download screens, chosen by the "page" argument:
 * a start screen whose button sends the host activity to the choose screen, a choose screen
 * supplied by subclasses, and a progress screen. Only on the progress page does it register with
 * the DownloadProgressHandler singleton, between onStart and onStop, and turn its start, progress,
 * complete and error callbacks into showProgress updates or calls on MainActivity. The host
 * activity is captured on attach and cleared on detach. A completion that arrives while detached
 * is retried every 500 ms until an activity is attached again. Progress bar and label state go
 * into the saved-instance bundle and are restored when the progress view is recreated.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import ir.sybevio.Current;
import ir.sybevio.MainActivity;
import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.dolphinenglishdic.download.DownloadProductService;
import ir.sybevio.dolphinenglishdic.download.DownloadProgressHandler;
import ir.sybevio.dolphinenglishdic.download.IDownloadListener;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;

import java.io.File;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

public abstract class DownloadFragmentBase extends Fragment implements OurFragments, IDownloadListener {

    /**
     * Page ids read from the ARG_PAGE argument in onCreateView, onStart and onStop.
     */
    public static final int PAGE_START = 1;
    public static final int PAGE_CHOOSE = 2;
    public static final int PAGE_DOWNLOADING = 3;
    public static final String ARG_PAGE = "page";
    /**
     * Set in onAttach and nulled in onDetach, so callbacks that may run while detached test main
     * for null first.
     */
    protected Context context;
    protected MainActivity main;
    private int page;

    private ProgressBar progressBar;
    private TextView sizeTextView, percentTextView;
    /**
     * True once the size and percent labels have been made visible for real progress, so
     * showProgress switches their visibility only once per download.
     */
    private boolean progressStarted;
    protected Button actionButton;

    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the progress page has inflated progressBar and the labels; on other pages they are
        // null, so this guard prevents a NullPointerException. The four keys are read back in
        // onCreateView.
        if (page == PAGE_DOWNLOADING) {
            savedInstanceState.putInt("download.progress", progressBar.getProgress());
            savedInstanceState.putString("download.size", sizeTextView.getText().toString());
            savedInstanceState.putString("download.percent", percentTextView.getText().toString());
            savedInstanceState.putBoolean("download.started", progressStarted);
        }
    }

    /**
     * Subclasses build the choose page; the returned view is used as the fragment's root without
     * further setup.
     */
    protected abstract View inflateChoosePage(LayoutInflater inflater, ViewGroup container);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Applies the dictionary font style to the activity theme before any layout is inflated,
        // so inflated views resolve the styled attributes. It relies on main having been set in
        // onAttach, which runs before onCreateView.
        int styleID = new PreferencesFont(main, PreferencesFont.Type.DIC).getFontStyle().getResId();
        main.getTheme().applyStyle(styleID, true);


        // Inflate the layout for this fragment
        View v;

        // A bundle without ARG_PAGE yields 0, which matches no page constant and falls into the
        // last branch.
        page = getArguments().getInt(ARG_PAGE);

        if (page == PAGE_START) {

            v = inflater.inflate(R.layout.download_start, container, false);
            actionButton = ((Button) v.findViewById(R.id.action_button));
            actionButton.setOnClickListener(start_click);

        } else if (page == PAGE_CHOOSE)
            v = inflateChoosePage(inflater, container);
        else if (page == PAGE_DOWNLOADING) {
            v = inflater.inflate(R.layout.download_progress, container, false);
            actionButton = ((Button) v.findViewById(R.id.action_button));
            actionButton.setOnClickListener(downloading_to_stop_click);
            sizeTextView = ((TextView) v.findViewById(R.id.downloading_size));
            percentTextView = ((TextView) v.findViewById(R.id.downloading_percent));
            progressBar = (ProgressBar) v.findViewById(R.id.downloading_progress);

            // Before Lollipop the indeterminate drawable is tinted with the accent color by hand.
            // mutate() keeps the filter from changing the shared drawable state used by other
            // progress bars.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Drawable d = progressBar.getIndeterminateDrawable().mutate();
                d.setColorFilter(ContextCompat.getColor(AppBase.getAppContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
                progressBar.setIndeterminateDrawable(d);
            }
            // Starts from the hidden-labels, zero-progress state; saved values below then override
            // it.
            showProgress(-1, -1);

            if (savedInstanceState != null) {
                progressBar.setProgress(savedInstanceState.getInt("download.progress"));
                sizeTextView.setText(savedInstanceState.getString("download.size"));
                percentTextView.setText(savedInstanceState.getString("download.percent"));
                progressStarted = savedInstanceState.getBoolean("download.started");
                // The labels are shown again only if the earlier instance had received real
                // progress.
                if (progressStarted) {
                    sizeTextView.setVisibility(View.VISIBLE);
                    percentTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Unknown page: the start layout is shown, but its button gets no click listener.
            v = inflater.inflate(R.layout.download_start, container, false);
        }

        return v;
    }

    /**
     * Returns true only when both files named at these indexes of Current.FILES exist, their
     * lengths equal Current.SIZES at the same indexes exactly, and both names are flagged true in
     * the "files" preferences (missing flags read as false). It needs main to be attached.
     */
    protected boolean checkFile(int entry, int files) {
        File fdb = AppBase.getExistingFile(Current.FILES[entry]);
        File ffl = AppBase.getExistingFile(Current.FILES[files]);

        if (fdb == null || ffl == null)
            return false;
        if (fdb.length() != Current.SIZES[entry])
            return false;

        if (ffl.length() != Current.SIZES[files])
            return false;

        SharedPreferences prefs = main.getSharedPreferences("files", Context.MODE_PRIVATE);
        boolean entryChecked = prefs.getBoolean(Current.FILES[entry], false);
        boolean filesChecked = prefs.getBoolean(Current.FILES[files], false);
        return entryChecked && filesChecked;
    }

    /**
     * Ignored while detached.
     */
    View.OnClickListener start_click = new View.OnClickListener() {
        public void onClick(View v) {
            if (main != null) {
                main.gotoChoose();
            }
        }
    };
    /**
     * Asks for confirmation. On "yes" it cancels the Current.BUNDLE download in the service first,
     * then tells the activity the download stopped.
     */
    View.OnClickListener downloading_to_stop_click = new View.OnClickListener() {
        public void onClick(View v) {
            new MaterialDialog.Builder(DownloadFragmentBase.this.main)
                    .positiveText(R.string.dialogs_yes)
                    .negativeText(R.string.dialogs_no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            DownloadProductService.cancelDownload(Current.BUNDLE);
                            if (DownloadFragmentBase.this.main != null)
                                DownloadFragmentBase.this.main.stoppedDownload();
                        }

                    })
                    .content(R.string.dialogs_download_to_stop)
                    .build()
                    .show();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registration follows the visible lifetime; the matching unset in onStop keeps the
        // handler from calling into a stopped fragment. Both read the argument directly instead of
        // the page field.
        if (getArguments().getInt(ARG_PAGE) == PAGE_DOWNLOADING)
            DownloadProgressHandler.getInstance().setListener(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        if (getArguments().getInt(ARG_PAGE) == PAGE_DOWNLOADING)
            DownloadProgressHandler.getInstance().unset(this);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity, or this cast throws ClassCastException.
        main = (MainActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        context = null;
        main = null;
        super.onDetach();
    }

    private DatabaseWrapper getDatabase() {
        return main.getCurrentDatabase();
    }

    @Override
    public MainActivityBase.AttachedFragment whichFragment() {
        return MainActivityBase.AttachedFragment.DOWNLOAD;
    }

    @Override
    public Dictionaries getLanguage() {
        return null;
    }

    @Override
    public int getStyleID() {
        return 0;
    }

    @Override
    public boolean onBackPressed() {
        // On the start or choose page, back goes to the main list only when a database already
        // exists, and returns true to mark it handled. On the downloading page it always returns
        // false.
        if ((page == PAGE_CHOOSE || page == PAGE_START) && main.isDatabaseExist()) {
            main.createMainList();
            return true;
        }
        return false;
    }

    @Override
    public void onDownloadProgress(String pid, long downloaded, long length) {
        showProgress(downloaded, length);
    }

    @Override
    public void onDownloadComplete(String pid) {
        Log.v(getClass().getSimpleName(), "download compleded");
        if (main != null)
            main.proceedFromDownload();
        else
            onCompleteWithDelay();
    }

    /**
     * Reposts itself on the UI thread every 500 ms for as long as main stays null.
     */
    private void onCompleteWithDelay() {
        //wait for connection with main activity
        AppBase.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (main != null)
                    main.proceedFromDownload();
                else
                    onCompleteWithDelay();
            }
        }, 500);
    }

    @Override
    public void onDownloadError(String pid, int err) {
        // A canceled download shows no error toast, but the activity is still told through
        // onDownloadError.
        if (err != DownloadProgressHandler.ERROR_CANCELED)
            PrettyToast.showError(AppBase.getAppContext(), "خطا در هنگام دانلود فایلها");
        Log.v(getClass().getSimpleName(), "download error");
        if (main != null)
            main.onDownloadError();//handle error
    }

    @Override
    public void onDownloadMessage(String pid, int msg) {
        Log.v(getClass().getSimpleName(), "some message " + msg);
    }

    @Override
    public void onDownloadStarted(String pid) {
        Log.v(getClass().getSimpleName(), "download started in frag");
        showProgress(-1, -1);
    }

    /**
     * A downloaded value of -1 marks "not started yet": the labels are hidden and the bar is
     * reset. Otherwise percent = downloaded*100/length, truncated. For example, 3,500,000 of
     * 10,000,000 bytes gives 35. A length of 0 or below shows 0%.
     */
    private void showProgress(long downloaded, long length) {
        if (downloaded == -1) {
            percentTextView.setVisibility(View.GONE);
            sizeTextView.setVisibility(View.GONE);
            progressBar.setProgress(0);
            progressStarted = false;
        } else {
            int progress = 0;
            if (length > 0)
                progress = (int) (downloaded * 100.0D / length);
            percentTextView.setText(getString(R.string.products_info_percent, String.valueOf(progress)));
            sizeTextView.setText(getString(R.string.products_info_download_size, MyUtils.getSizeInMB(downloaded), MyUtils.getSizeInMB(length)));
            progressBar.setProgress(progress);
            if (!progressStarted) {
                percentTextView.setVisibility(View.VISIBLE);
                sizeTextView.setVisibility(View.VISIBLE);
                progressStarted = true;
            }
        }
    }

    /**
     * Converts bytes to MB rounded up to hundredths, then picks the decimals by size. For example,
     * 2,621,440 bytes is 2.5, below 3, giving "2.50". 5,300,000 bytes is 5.0545…, which ceil turns
     * into 5.06 and "%.1f" into "5.1". From 10 MB up, no decimals are shown. String.format uses
     * the default locale, and the text is then passed through $.persianNumber.
     */
    protected String getSize(long size) {
        double s = size / (1024 * 1024.);
        s = Math.ceil(s * 100);
        s /= 100;

        String pattern;
        if (s < 3)
            pattern = "%.2f";
        else if (s < 10)
            pattern = "%.1f";
        else
            pattern = "%.0f";
        return $.persianNumber(String.format(pattern, s));
    }

}
