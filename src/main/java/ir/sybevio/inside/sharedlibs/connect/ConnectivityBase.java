/*
 * Sends JSON requests through a shared request queue and routes each result according to a
 * pause/resume/cancel lifecycle. Static maps, keyed by the subclass simple name plus a caller ID,
 * hold cached responses and errors and the instance last resumed under that ID. prepare() builds
 * the common fields, and send() clears old state and queues the request. A result goes to this
 * instance if it is resumed, otherwise to the instance resumed under the same ID, otherwise to the
 * cache that resume() replays. Subclasses override onResponse, onErrorResponse and onAuthError.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ir.sybevio.inside.sharedlibs.$;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all Connectivities
 */
public abstract class ConnectivityBase implements Response.Listener<JSONObject>, Response.ErrorListener {

	public static final String JSON_COMMON_PLATFORM = "platform", JSON_COMMON_APP_ID = "application_id",
			JSON_COMMON_DEVID = "device_id", JSON_COMMON_USERLOGIN = "username", JSON_COMMON_SESSIONID = "session_id",
			JSON_OUT_RESULT = "result", JSON_OUT_RESULT_OK = "ok", JSON_OUT_RESULT_INVALID = "invalid";
	/**
	 * Static, so one lock covers every instance; it guards the cache lists, the mCanceled check
	 * and the resume/pause registration.
	 */
	protected static final Object eventLock = new Object();
	private static final String TAG = "CONNECTIVITY";
	/**
	 * Queues of responses that arrived with no resumed receiver; instances of the same class and
	 * ID share one queue.
	 */
	private static ConcurrentHashMap<String, List<JSONObject>> eventCacheBus = new ConcurrentHashMap<String, List<JSONObject>>();
	private static ConcurrentHashMap<String, List<VolleyError>> eventErrorCacheBus = new ConcurrentHashMap<String, List<VolleyError>>();
	/**
	 * Holds at most one instance per ID: the one resumed most recently and not yet paused or
	 * canceled.
	 */
	private static ConcurrentHashMap<String, ConnectivityBase> activeList = new ConcurrentHashMap<String, ConnectivityBase>();
	private final String url = Connectivity.url_app;
	private final String platform;
	private final String method;
	private final String mUniqueID;
	private JsonObjectRequest currentRequest = null;
	Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// Cleared before the cancel check, so hasActiveRequest() reports false once any result
			// arrives, even for a canceled instance.
			currentRequest = null;
			synchronized (eventLock) {
				if (mCanceled) {
					return;
				}
			}
			if (mResumed)
				ConnectivityBase.this.onResponse(response);
			else {
				// While paused, the result is handed to whichever instance is currently resumed
				// under the same ID, so a recreated screen's connectivity can receive it; with none
				// resumed it is cached for the next resume().
				ConnectivityBase c = activeList.get(mUniqueID);
				if (c != null)
					c.onResponse(response);
				else
					addResponseToCache(response);
			}
		}
	};
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			currentRequest = null;
			synchronized (eventLock) {
				if (mCanceled) {
					return;
				}
			}
			if (mResumed)
				ConnectivityBase.this.onErrorResponse(error);
			else {
				ConnectivityBase c = activeList.get(mUniqueID);
				if (c != null)
					c.onErrorResponse(error);
				else
					addErrorToCache(error);
			}
		}
	};
	protected JSONObject request;
	private WeakReference<Object> contextRef;
	/**
	 * These flags are read by the request callbacks outside the lock.
	 */
	private volatile boolean mResumed;
	private volatile boolean mCanceled;

	public ConnectivityBase(String platform, String method, String uniqueID) {
		this.platform = platform;
		this.method = method;
		mResumed = false;
		// For example, a subclass named LoginConnectivity with uniqueID "42" gets
		// "LoginConnectivity.42"; a null uniqueID becomes "LoginConnectivity.null".
		mUniqueID = this.getClass().getSimpleName() + "." + uniqueID;

		// The lists are created only for the first instance with this ID, so later instances reuse
		// them and cached results outlive a recreated instance.
		if ($.notEmpty(mUniqueID) && !eventCacheBus.containsKey(mUniqueID)) {
			Log.v(TAG, "create bus for : " + mUniqueID);
			eventCacheBus.put(mUniqueID, new LinkedList<JSONObject>());
			eventErrorCacheBus.put(mUniqueID, new LinkedList<VolleyError>());
		}
	}

	/**
	 * Returns the default when the key is missing or its value cannot be read as the requested
	 * type.
	 */
	protected static String getSafeString(JSONObject jsonObject, String key, String defaultValue) {
		try {
			return jsonObject.getString(key);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	protected static Long getSafeLong(JSONObject jsonObject, String key, Long defaultValue) {
		try {
			return jsonObject.getLong(key);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	protected static Integer getSafeInteger(JSONObject jsonObject, String key, Integer defaultValue) {
		try {
			return jsonObject.getInt(key);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	protected static Boolean getSafeBoolean(JSONObject jsonObject, String key, Boolean defaultValue) {
		try {
			return jsonObject.getBoolean(key);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns null for a missing key, a non-array value or an empty array. Entries that are not
	 * objects are skipped, so [1,{"a":2}] yields a one-element list, and [1] yields an empty list
	 * rather than null.
	 */
	protected static ArrayList<JSONObject> getSafeArray(JSONObject jsonObject, String key) {
		JSONArray array;
		try {
			array = jsonObject.getJSONArray(key);
		} catch (JSONException e) {
			return null;
		}

		if (array.length() == 0) {
			return null;
		}

		ArrayList<JSONObject> result = new ArrayList<JSONObject>(array.length());

		for (int i = 0; i < array.length(); i++) {
			JSONObject jo;
			try {
				jo = array.getJSONObject(i);
				result.add(jo);
			} catch (JSONException e) {
				// skip entries that are not objects
			}
		}
		return result;
	}

	protected static ArrayList<String> getSafeArrayString(JSONObject jsonObject, String key) {
		// The has() check returns null for a missing key without an exception; as with
		// getSafeArray, an empty array also gives null.
		if (jsonObject == null || !jsonObject.has(key))
			return null;

		JSONArray array;
		try {
			array = jsonObject.getJSONArray(key);
		} catch (JSONException e) {
			return null;
		}

		if (array.length() == 0) {
			return null;
		}

		ArrayList<String> result = new ArrayList<String>(array.length());

		for (int i = 0; i < array.length(); i++) {
			try {
				result.add(array.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns false only when prepare() throws; network failures arrive later through
	 * onErrorResponse.
	 */
	public boolean prepareAndSend(Context context) {
		try {
			prepare(context);
			send();
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void prepare(Context context) throws JSONException {
		request = new JSONObject();

		request.put(JSON_COMMON_PLATFORM, platform);

		// Falls back to 0 when reading the current application ID throws for any reason.
		int appID = 0;
		try {
			appID = CurrentSingleton.getInstance().getCurrent().getApplicationID();
		} catch (Exception ignored) {
		}

		request.put(JSON_COMMON_APP_ID, appID);

		// Gives an empty string if the lookup throws.
		String deviceID = getAndroidDeviceId(context);
		request.put(JSON_COMMON_DEVID, deviceID);

		User u = new User(context);
		String username = u.getUser();
		String sessionID = u.getSessionID();

		// An empty username or session ID is left out of the request rather than sent.
		if ($.notEmpty(username)) {
			request.put(JSON_COMMON_USERLOGIN, username);
		}

		if ($.notEmpty(sessionID)) {
			request.put(JSON_COMMON_SESSIONID, sessionID);
		}
	}

	private String getAndroidDeviceId(Context context) {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public boolean hasActiveRequest() {
		return currentRequest != null;
	}

	public String getMethod() {
		return method;
	}

	private String getAppURL() {
		return url + method;
	}

	public void send() {
		// Cancels any in-flight request and empties this ID's caches first, so results from an
		// earlier send are neither delivered nor replayed. mCanceled is not reset here.
		clear();
		currentRequest = new JsonObjectRequest(getAppURL(), request, listener, errorListener);

		Log.v(getClass().getSimpleName(), "send request");

		RequestSingleton.getInstance().addToRequestQueue(currentRequest);
	}

	private void addErrorToCache(VolleyError error) {
		Log.v(TAG, "one error cached for " + mUniqueID);
		List<VolleyError> list = eventErrorCacheBus.get(mUniqueID);
		if (list != null) {
			synchronized (eventLock) {
				list.add(error);
			}
		}
	}

	private void addResponseToCache(JSONObject response) {
		Log.v(TAG, "one response cached for " + mUniqueID);
		List<JSONObject> list = eventCacheBus.get(mUniqueID);
		if (list != null) {
			synchronized (eventLock) {
				list.add(response);
			}
		}
	}

	/**
	 * Default does nothing. During resume() it is called while both this instance's monitor and
	 * eventLock are held.
	 */
	@Override
	public void onResponse(JSONObject response) {

	}

	@Override
	public void onErrorResponse(VolleyError error) {

	}

	/**
	 * Returns true only when the response has "result" equal to "ok". For example,
	 * {"result":"invalid"} or a null response calls onAuthError() and returns false. If reading
	 * "result" throws, onErrorResponse is called as well.
	 */
	protected boolean forceLogin(JSONObject response) {
		boolean forceLogin = true;

		if (response != null && response.has(JSON_OUT_RESULT)) {
			String result = null;
			boolean possibleForce = true;
			try {
				result = response.getString(JSON_OUT_RESULT);
			} catch (JSONException e) {
				e.printStackTrace();
				onErrorResponse(new VolleyError("Unknown JSON Response"));
				possibleForce = false;
			}

			if (possibleForce && JSON_OUT_RESULT_OK.equals(result)) {
				forceLogin = false;
			}
		}

		if (forceLogin) {
			onAuthError();
			return false;
		}

		return true;
	}

	/**
	 * Called when a response does not report a successful result and a new login is required.
	 */
	public void onAuthError() {

	}

	/**
	 * Locks on the class, while isActive() locks the instance before calling this.
	 */
	protected static synchronized boolean isClassActive(String uniqueID) {
		return activeList.containsKey(uniqueID);
	}

	public synchronized boolean isActive() {
		return isClassActive(mUniqueID);
	}

	/**
	 * contextRef holds whatever object was passed to resume(). Each getter returns it only if it
	 * has the requested type and has not been garbage-collected.
	 */
	protected Context getContext() {
		if (contextRef == null)
			return null;

		Object obj = contextRef.get();
		if (obj != null && obj instanceof Context)
			return (Context) obj;

		return null;
	}

	protected Fragment getParentAsFragment() {
		if (contextRef == null)
			return null;

		Object obj = contextRef.get();
		if (obj != null && obj instanceof Fragment)
			return (Fragment) obj;

		return null;
	}

	protected Activity getParentAsActivity() {
		if (contextRef == null)
			return null;

		Object obj = contextRef.get();
		if (obj != null && obj instanceof Activity)
			return (Activity) obj;

		return null;
	}

	/**
	 * After removal from the active list, results arriving for this ID go to the instance resumed
	 * under it, if any, or are cached until the next resume().
	 */
	public synchronized void pause() {
		Log.v(TAG, mUniqueID + " paused");
		synchronized (eventLock) {
			mResumed = false;
			activeList.remove(mUniqueID);
		}
	}

	/**
	 * Cached responses are replayed first, then cached errors, whatever their arrival order.
	 * Replay runs before contextRef is updated, so getContext() during replay returns the previous
	 * object, or null on the first resume.
	 */
	public synchronized void resume(Object context) {
		Log.v(TAG, mUniqueID + " resumed");
		synchronized (eventLock) {
			mResumed = true;

			List<JSONObject> cacheList = eventCacheBus.get(mUniqueID);
			if (cacheList != null) {
				Log.v(TAG, "there is " + cacheList.size() + " of cache for  : " + mUniqueID);
				for (JSONObject jo : cacheList) {
					onResponse(jo);
				}
				cacheList.clear();
			}
			List<VolleyError> cacheErrorList = eventErrorCacheBus.get(mUniqueID);
			if (cacheErrorList != null) {
				Log.v(TAG, "there is " + cacheErrorList.size() + " of cache for  : " + mUniqueID);
				for (VolleyError ve : cacheErrorList) {
					onErrorResponse(ve);
				}
				cacheErrorList.clear();
			}

			// Replaces any instance registered earlier under the same ID, which then stops
			// receiving forwarded results.
			activeList.put(mUniqueID, this);
			contextRef = new WeakReference<Object>(context);
		}
	}

	public synchronized void cancel() {
		synchronized (eventLock) {
			// Nothing resets this flag, so the instance drops every result that arrives after this
			// call, including those from later sends.
			mCanceled = true;
			if (currentRequest != null) {
				currentRequest.cancel();
				currentRequest = null;
			}
			List<JSONObject> cacheList = eventCacheBus.get(mUniqueID);
			if (cacheList != null) {
				cacheList.clear();
			}
			List<VolleyError> cacheErrorList = eventErrorCacheBus.get(mUniqueID);
			if (cacheErrorList != null) {
				cacheErrorList.clear();
			}

			activeList.remove(mUniqueID);
			contextRef = null;
		}
	}

	/**
	 * Unlike cancel(), this leaves mCanceled, the active registration and the context reference
	 * unchanged.
	 */
	public synchronized void clear() {
		synchronized (eventLock) {
			if (currentRequest != null) {
				currentRequest.cancel();
				currentRequest = null;
			}
			List<JSONObject> cacheList = eventCacheBus.get(mUniqueID);
			if (cacheList != null) {
				cacheList.clear();
			}
			List<VolleyError> cacheErrorList = eventErrorCacheBus.get(mUniqueID);
			if (cacheErrorList != null) {
				cacheErrorList.clear();
			}
		}
	}
}
