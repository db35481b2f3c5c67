package ir.sybevio.inside.sharedlibs.connect;

/**
 * What the activation screens' fragments ask of their host activity (ActivationActivity).
 */
public interface OnActivityFragmentInteraction {
    void onFragmentReady();

    void attemptSignup(String address, LoginFragment.EmailType emailType);

    void attemptLogin(String email, String password);

    void attemptQueryActivated();

    void attemptDownload(DownloadProductsFragment.Titles titles);

    void onLowStorage();

    /**
     * The attached downloading screen, or null when another screen is attached.
     */
    IDownloading getDownloadingFragment();

    void onRestartAfterDownload();

    void onNoNewDownload();

    /**
     * Closes the host; Activity.finish() satisfies it.
     */
    void finish();
}
