package ir.sybevio.inside.sharedlibs.connect;

/**
 * An activation screen that hears the connection results its host activity receives.
 */
public interface IConnectFragment {
    /**
     * @return true when the fragment handled the back press itself
     */
    boolean onBackPressed();

    void onConnectionError(int code);

    void onBadResponse(int code);
}
