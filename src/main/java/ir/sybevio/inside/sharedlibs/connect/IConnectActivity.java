package ir.sybevio.inside.sharedlibs.connect;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Callbacks for the signup and login flow. Each one names an outcome the connection layer reports,
 * and LoginActivity maps each outcome to a form state.
 */
public interface IConnectActivity {

	/**
	 * this method is called when the user is just signed up.
	 * <p/>
	 * if user is not activated, this indicates that the activation code is send to the passed address
	 *
	 * @param address email or phone of the user.
	 */
	void onSignup(String address);

	/**
	 * this method called when the user is already signed up with passed address
	 *
	 * @param address the address which is selected as user name of duplicate user
	 */
	void onUserDuplicate(String address);

	/**
	 * this method is invoked when selected address exists on activation server
	 * but the user is not activated yet.
	 *
	 * @param address the address which is selected as username of not activated user.
	 */
	void onUserNotActivated(String address);

	/**
	 * this method is used when the passed address does not exist on activation server
	 *
	 * @param address the address which is passed as activation address and is not valid
	 */
	void onUserWrong(String address);

	/**
	 * this method is called when an error occurred in connecting to the server
	 *
	 * @param code the error code
	 */
	void onConnectionError(int code);

	/**
	 * this method is called when the message is received from server in any request
	 *
	 * @param message the message send by server
	 * @param map     the data send by server
	 */
	void onMessageReceived(String message, HashMap<String, String> map);

	/**
	 * this method is called when login is successful
	 *
	 * @param source the data field of server response
	 */
	void onLoginSuccessful(String source);

	/**
	 * called when the credentials send to server are invalid
	 */
	void onInvalidCredential();

	/**
	 * Called when an answer is received from query products
	 *
	 * @param response the JSONObject given as answer. there is data table which contains the products related to
	 *                 this application for this user.
	 */
	void onQueryProductsReceived(JSONObject response);

	/**
	 * Kept for the contract only. LoginActivity implements it with an empty body.
	 */
	@Deprecated
	void productReceived(Product currentProduct, Product originalProduct);
	/**
	 * Runs the specified action on the UI thread. If the current thread is the UI
	 * thread, then the action is executed immediately. If the current thread is
	 * not the UI thread, the action is posted to the event queue of the UI thread.
	 *
	 * @param action the action to run on the UI thread
	 */
	public void runOnUiThread(Runnable action);

	/**
	 * this method is called when an invalid response is received from server
	 *
	 * @param code the code of invalid response
	 */
	void onBadResponse(int code);
}
