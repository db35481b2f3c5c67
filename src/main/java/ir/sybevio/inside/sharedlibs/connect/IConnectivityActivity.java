package ir.sybevio.inside.sharedlibs.connect;

/**
 * A narrower set of failure callbacks. Its signatures match IConnectActivity, so one class can
 * implement both.
 */
public interface IConnectivityActivity {

	/**
	 * this method is called when an error occurred in connecting to the server
	 *
	 * @param code the error code
	 */
	void onConnectionError(int code);

	/**
	 * this method is called when an invalid response is received from server
	 *
	 * @param code the code of invalid response
	 */
	void onBadResponse(int code);

	/**
	 * called when the credentials send to server are invalid
	 */
	void onInvalidCredential();

	/**
	 * Runs the specified action on the UI thread. If the current thread is the UI
	 * thread, then the action is executed immediately. If the current thread is
	 * not the UI thread, the action is posted to the event queue of the UI thread.
	 *
	 * @param action the action to run on the UI thread
	 */
	public void runOnUiThread(Runnable action);

}
