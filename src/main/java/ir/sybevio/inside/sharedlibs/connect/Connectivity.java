package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ir.sybevio.inside.sharedlibs.$;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Connectivity {

	/**
	 * Keys of the JSON request and response bodies that all requests share.
	 */
	public static final String JSON_COMMON_PLATFORM = "platform";
	public static final String JSON_COMMON_RESULT = "result";
	public static final String JSON_COMMON_MESSAGE = "message";
	public static final String JSON_COMMON_MESSAGE_ARGS = "message_args";
	/**
	 * Has the same key as JSON_COMMON_MESSAGE, so both name one field.
	 */
	public static final String JSON_COMMON_MESSAGE_MAIN = "message";
    public static final String JSON_COMMON_SESSIONID = "session_id";
	public static final String JSON_COMMON_APP_ID = "application_id";
	public static final String JSON_COMMON_DEVID = "device_id";
    public static final String JSON_COMMON_PASSWORD = "password";
    public static final String JSON_COMMON_USERLOGIN = "username";

	public static final String JSON_SIGNUP_ADDRESS = "address";

	public static final String JSON_QUERY_PRODUCTS = "products";

	public static final String JSON_RESPONSE_SIGNIN_SESSION = "session";

	private static final String TAG = "CONNECTIVITY";
	/**
	 * Error codes stored in the error field by the throw methods and prepareJson and read through
	 * getError.
	 */
	public static final String ERROR_SIGNUP_BAD_RESPONSE = "101";
	public static final String ERROR_CONNECTING = "100";
	public static final String ERROR_JSON_CREATE = "20";
	public static final String ERROR_CHECK = "101";
	public static final String ERROR_CHECK_RESPONSE = "102";
	public static final String ERROR_SIGNIN_BAD_RESPONSE = "103";
	public static final String ERROR_QUERY_BAD_RESPONSE = "104";
	public static final String ERROR_INVALID_CRED = "105";

	/**
	 * Path segments appended to url_app by getAppURL.
	 */
	private static final String URL_SIGNUP = "signup";
	private static final String URL_LOGIN = "login";
	private static final String URL_QUERY = "query_active";
	private static final String URL_CHECK = "check";

	private static final String PLATFORM_VERSION = "1";
	/**
	 * Null until init runs; shared by all instances because they are static.
	 */
	public static String url;
	public static String url_app;
	public static String domain;

	private Context context;
	private LiveParentGetterFragment parentGetter;

	@NonNull
	private IConnectActivity getActivity() {
		AppCompatActivity activity = null;
		try {
			activity = parentGetter.getCurrentActivity();
		}catch(Exception e) {
			e.printStackTrace();
			return dummyIConnect;
		}
		if ( activity == null || !( activity instanceof IConnectActivity) )
			return dummyIConnect;
		return (IConnectActivity)activity;
	}

	public static void init(String applicationURL) {
		domain = applicationURL;
        url = $.Urls.trailWithSlash("https://"+domain);
        url_app = url+"app/";
	}

	public static String getDownloadURL() {
		// ConnectingFragment appends pid and hash to this products/ base.
		return url + "products/";
	}

	public static String getLoginURL() {
		return url + "login/app/";
	}

	/**
	 * Every method is empty, including runOnUiThread, so runnables posted through it never execute
	 * and all results are silently dropped.
	 */
	static private IConnectActivity dummyIConnect = new IConnectActivity() {
		@Override
		public void onQueryProductsReceived(JSONObject products) {

		}

		@Override
		public void productReceived(Product currentProduct, Product originalProduct) {

		}

		@Override
		public void onSignup(String address) {

		}

		@Override
		public void runOnUiThread(Runnable run) {

		}

		@Override
		public void onBadResponse(int code) {

		}

		@Override
		public void onConnectionError(int code) {

		}

		@Override
		public void onUserDuplicate(String address) {

		}

		@Override
		public void onUserWrong(String address) {

		}

		@Override
		public void onUserNotActivated(String address) {

		}

		@Override
		public void onMessageReceived(String message, HashMap<String, String> args) {

		}

		@Override
		public void onInvalidCredential() {

		}

		@Override
		public void onLoginSuccessful(String source) {

		}
	};

	/**
	 * For example, getAppURL("login") yields url_app followed by login.
	 */
	public String getAppURL(String appURL) {
		return url_app+appURL;
	}

	private String error;
	public Connectivity(Context context, LiveParentGetterFragment parent) {
		this.context = context;
		parentGetter = parent;
	}

	public String getStoragePath() {
		// Internal files directory; ConnectingFragment measures its free space with StatFs.
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * Returns true when the response was fully handled. A result of invalid triggers
	 * invalid-credential handling. A result of message posts the message and then, if its args
	 * carry type error, a bad response, or if type invalid, invalid-credential handling. A missing
	 * or other result returns false so the caller checks its own values.
	 */
	private boolean parseCommonInputs(final JSONObject response) {
		String result = getSafeString(response, JSON_COMMON_RESULT, null);
		if ( result != null ) {

			if (JSON_OUT_COMMON_RESULT_VALUE_INVALID.equals(result)) {
				throwInvalidCredential();
				return true;
			} else if (JSON_OUT_COMMON_RESULT_VALUE_MSG.equals(result)) {
				String message = getSafeString(response, JSON_COMMON_MESSAGE, "");
				HashMap<String, String> args = getJsonAsMap(response, JSON_COMMON_MESSAGE_ARGS);
				Log.v(TAG, "message : " + message + " " + args.toString());
				throwMessage(message, args);

				String messageType = args.get("type");
				if ("error".equals(messageType))
					throwBadResponse(0);
				else if (JSON_OUT_COMMON_RESULT_VALUE_INVALID.equals(messageType))
					throwInvalidCredential();
				return true;
			}
		}
		return false;
	}

    public void signup ( final String address ) {
        // An empty address sends nothing and produces no callback.
        if ( $.empty(address) )
            return;
        Log.v(TAG,"attempt to sign "+address);
        final JSONObject jsonObject = prepareJson();
        try {
            jsonObject.put(JSON_SIGNUP_ADDRESS,address);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(getAppURL(URL_SIGNUP),jsonObject,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v(TAG, response.toString());
                boolean success = false;
				// A missing result leaves success false and ends in a bad-response callback.
				String result = getSafeString(response, JSON_COMMON_RESULT, null);
				if ( result != null ) {
					//common
					if ( parseCommonInputs(response) )
						return;

					//special
					if (JSON_OUT_SIGNUP_RESULT_VALUE_CREATED.equals(result)) {
						success = true;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getActivity().onSignup(address);
							}
						});
					} else if (JSON_OUT_SIGNUP_RESULT_VALUE_EXIST.equals(result)) {
						success = true;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getActivity().onUserDuplicate(address);
							}
						});
					} else if (JSON_OUT_SIGNUP_RESULT_VALUE_NOTACTIVE.equals(result)) {
						success = true;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getActivity().onUserNotActivated(address);
							}
						});
					} else if (JSON_OUT_SIGNUP_RESULT_VALUE_WRONG.equals(result)) {
						success = true;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getActivity().onUserWrong(address);
							}
						});
					}
				}

                if (!success)
					throwBadResponse(0);
            }
        },jsonErrorListener);

		RequestSingleton.getInstance().addToRequestQueue(request);
	}

    public boolean queryActivated(  ) {

        Log.v(TAG,"query");
        final JSONObject jsonObject = prepareJson();
        // The session check relies on prepareJson adding session_id only when a non-empty session
        // is stored.
        if ( ! isJSONWithSession(jsonObject) ) {
            throwInvalidCredential();
        }
        JsonObjectRequest request = new JsonObjectRequest(getAppURL(URL_QUERY),jsonObject,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v(TAG, response.toString());
                boolean success = false;
				String result = getSafeString(response, JSON_COMMON_RESULT, null);
				if ( result != null ) {
					//common
					if ( parseCommonInputs(response))
						return;

					//special
					if (JSON_OUT_COMMON_RESULT_VALUE_OK.equals(result) && response.has(JSON_QUERY_PRODUCTS)) {
						success = true;
						final JSONObject fProducts;
						try {
							fProducts = response.getJSONObject(JSON_QUERY_PRODUCTS);
						} catch (JSONException e) {
							e.printStackTrace();
							throwBadResponse(0);
							return;
						}
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getActivity().onQueryProductsReceived(fProducts);
							}
						});
					}
				}
                if (!success)
					throwBadResponse(0);
            }
        },jsonErrorListener);
		RequestSingleton.getInstance().addToRequestQueue(request);
        // Returns true on every call; the outcome arrives later through callbacks.
        return true;
    }

	/**
	 * Values of the result field that responses are compared against.
	 */
	public static final String JSON_OUT_COMMON_RESULT_VALUE_MSG = "message";
	public static final String JSON_OUT_COMMON_RESULT_VALUE_OK = "ok";
	public static final String JSON_OUT_COMMON_RESULT_VALUE_INVALID = "invalid";

	public static final String JSON_OUT_SIGNUP_RESULT_VALUE_ERROR = "error";
	public static final String JSON_OUT_SIGNUP_RESULT_VALUE_CREATED = "created";
	public static final String JSON_OUT_SIGNUP_RESULT_VALUE_EXIST = "exist";
	public static final String JSON_OUT_SIGNUP_RESULT_VALUE_NOTACTIVE = "notactive";
	public static final String JSON_OUT_SIGNUP_RESULT_VALUE_WRONG = "wrong";

	public static final String JSON_OUT_SIGNIN_RESULT_VALUE_ERROR = "error";
	public static final String JSON_OUT_SIGNIN_RESULT_VALUE_INVALID = "invalid";
	public static final String JSON_OUT_SIGNIN_RESULT_VALUE_LOGGED = "logged";

    /**
     * Returns defaultValue when the key is missing or cannot be read as a string.
     */
    private String getSafeString(JSONObject jsonObject, String key, String defaultValue) {
        String value = defaultValue;
        try {
            value = jsonObject.getString(key);
        } catch (JSONException e) {
        }
        return value;
    }

	private boolean isJSONWithSession( final JSONObject jobject) {
		// Checks only that the key exists, not its value.
		return ( jobject != null && jobject.has(JSON_COMMON_SESSIONID) );
	}

	/**
	 * Shared by all three requests: any transport or HTTP failure records ERROR_CONNECTING and
	 * reports a connection error with code 0.
	 */
	private Response.ErrorListener jsonErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e(TAG,error.toString());
			Connectivity.this.error = Connectivity.ERROR_CONNECTING;
			throwConnectionError(0);
		}
	};

	/**
	 * getActivity is called twice: once to post, and again inside the runnable, so the callback
	 * reaches whichever activity is current when it runs.
	 */
	public void throwBadResponse(final int code) {
		error = Connectivity.ERROR_QUERY_BAD_RESPONSE;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getActivity().onBadResponse(code);
			}
		});
	}

	public void throwConnectionError(final int code){
		error = Connectivity.ERROR_CONNECTING;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getActivity().onConnectionError(code);
			}
		});
	}
	public void throwInvalidCredential(){
		error = Connectivity.ERROR_INVALID_CRED;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getActivity().onInvalidCredential();
			}
		});
	}

	/**
	 * Unlike the other throw methods, it leaves error unchanged.
	 */
	public void throwMessage(final String message, final HashMap<String, String> args) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getActivity().onMessageReceived(message, args);
			}
		});
	}

	private JSONObject prepareJson() {
		final JSONObject jsonObject = new JSONObject();
		String deviceID = getAndroidDeviceId();
		// Stays 0 if the current application cannot be read.
		int appID = 0;
		try {
			appID = CurrentSingleton.getInstance().getCurrent().getApplicationID();
		}catch(Exception e){ }
		// Stored login and session are read from User; empty values are left out of the body.
		User user = new User(context);
		String login = user.getUser();
		String sessionID = user.getSessionID();

		try {
			jsonObject.put(Connectivity.JSON_COMMON_PLATFORM, Connectivity.PLATFORM_VERSION);
			//add device ID
			jsonObject.put(Connectivity.JSON_COMMON_DEVID,deviceID);
			//application ID
			jsonObject.put(Connectivity.JSON_COMMON_APP_ID,appID);
			//add login
			if ( $.notEmpty(login) )
				jsonObject.put(Connectivity.JSON_COMMON_USERLOGIN, login);
			//add session
			if ( $.notEmpty(sessionID) )
				jsonObject.put(Connectivity.JSON_COMMON_SESSIONID, sessionID);
		} catch (JSONException e) {
			e.printStackTrace();
			// The returned object may be only partly filled when a put fails.
			error = Connectivity.ERROR_JSON_CREATE;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public String getError() {
		return error;
	}

	private String getAndroidDeviceId() {
		// Stays an empty string if the lookup throws.
		String androidId = "";
		try {
			androidId= Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return androidId ;
	}

    public void signin(final String username, String password) {

        Log.v(TAG,"attempt to login "+username);
        final JSONObject jsonObject = prepareJson();
        try {
			// put replaces any login added by prepareJson with the username being signed in.
			jsonObject.put(Connectivity.JSON_COMMON_USERLOGIN,username);
			jsonObject.put(Connectivity.JSON_COMMON_PASSWORD,password);
       } catch (JSONException e) {
            e.printStackTrace();
        }

		JsonObjectRequest request = new JsonObjectRequest(getAppURL(URL_LOGIN), jsonObject,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v(TAG,"login response received");
                boolean success = false;
				String result = getSafeString(response,JSON_COMMON_RESULT,null);
				if ( result != null ) {

					if ( parseCommonInputs(response) )
						return;

					if (JSON_OUT_SIGNIN_RESULT_VALUE_LOGGED.equals(result)) {
						// logged succeeds only with a non-empty session; it is saved through
						// logBySession before the success callback, which receives the session id.
						final String session_id = getSafeString(response, JSON_RESPONSE_SIGNIN_SESSION, null);
						if ($.notEmpty(session_id)) {
							success = true;
							User user = new User(context);
							user.logBySession(username, session_id);
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getActivity().onLoginSuccessful(session_id);
								}
							});
						}
					}
                }
                if ( !success )
					throwBadResponse(0);
            }
        },jsonErrorListener);
        RequestSingleton.getInstance().addToRequestQueue(request);
    }

	/**
	 * Never returns null: a missing or non-object entry gives an empty map, and values that cannot
	 * be read as strings are skipped, so callers can call get directly.
	 */
	private HashMap<String,String> getJsonAsMap ( final JSONObject jsonObject, final String jsonTableName ) {
		HashMap<String,String> map = new HashMap<>();
		if ( jsonObject.has(jsonTableName) ) {
			JSONObject args = null;
			try {
				args = jsonObject.getJSONObject(jsonTableName);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if ( args != null ) {
				Iterator<String> iterator = args.keys();
				while (iterator.hasNext()) {
					String next = iterator.next();
					try {
						map.put(next, args.getString(next));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return map;
	}
}
