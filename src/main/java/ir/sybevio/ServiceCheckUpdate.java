/*
 * Runs as a started background service that sends two network requests on each start command: one
 * asking for the latest versions and one asking for the file list of the purchased product
 * "DEDIC". Each request object is built once, registered for connectivity, and reused on later
 * starts. It is sent again only when it has no active request. The version reply saves the
 * dictionary's latest version into settings, or calls logout on the user when the result is
 * "invalid". The file-list reply records the product's latest version through Products3. It then
 * writes the file names, hashes, sizes, total size and URL base into the "settings" shared
 * preferences.
 */
package ir.sybevio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.Loge;
import ir.sybevio.inside.sharedlibs.ServiceExtended;
import ir.sybevio.inside.sharedlibs.connect.ConnectivityBase;
import ir.sybevio.inside.sharedlibs.connect.User;
import ir.sybevio.inside.sharedlibs.settings.SettingsRealm;
import ir.sybevio.products.Products3;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCheckUpdate extends ServiceExtended {
	private static final String TAG = "SrvicChckUpdt";
	private CheckUpdateGetter updateGetter = null;
	private FilesListGetter filesListGetter = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Loge.v(this.getClass().getSimpleName(), "service started");
		super.onStartCommand(intent, flags, startId);
		// Getters are created lazily, so repeated start commands reuse the same objects. The
		// hasActiveRequest check keeps a second copy of a request from being sent while one is
		// still pending.
		if(updateGetter == null) {
			updateGetter = new CheckUpdateGetter("update");
			registerConnectivity(updateGetter);
		}
		if(!updateGetter.hasActiveRequest())
			updateGetter.prepareAndSend(this);
		if(filesListGetter == null) {
			filesListGetter = new FilesListGetter("update-db");
			registerConnectivity(filesListGetter);
		}
		if(!filesListGetter.hasActiveRequest())
			filesListGetter.prepareAndSend(this);

		// START_STICKY asks the system to recreate the service if it is killed, which runs
		// onStartCommand and the request checks again.
		return START_STICKY;
	}
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service is driven only through start commands.
		return null;
	}

	/**
	 * Sends the "query_versions" call and reacts only to the "dedic" version and to the "result"
	 * field of the reply.
	 */
	private static class CheckUpdateGetter extends ConnectivityBase {
		final static String platform = "1";
		final static String myMethod = "query_versions";
		final static String JSON_OUT_QUERY_PRODUCTS = "products";
		final static String GERMAN_DIC_KEY = "dedic";

		public CheckUpdateGetter(String requestName) {
			super(platform, myMethod, requestName);
		}
		@Override
		public void onResponse(JSONObject inputObject) {
			// A null or empty reply is ignored, so stored settings stay unchanged.
			if (inputObject == null)
				return;
			try {
				if (inputObject.length() == 0)
					return;
				Loge.v(TAG, "update response received");
				if (inputObject.has(GERMAN_DIC_KEY)) {
					String latestVersion = getSafeString(inputObject, GERMAN_DIC_KEY, null);
					Loge.v(TAG, "latest dic version : " + ( latestVersion != null ? latestVersion : "null" ));
					// Only a non-empty version string is stored; a missing or empty value keeps
					// the previous setting.
					if ($.notEmpty(latestVersion)) {
						SettingsRealm.setOption(getContext(), Current.SETTINGS_LATEST_VERSION, latestVersion);
					}
				}
				// An "ok" result that also carries products ends handling here. Any other reply
				// falls through to the "invalid" check.
				if (inputObject.has("result") && "ok".equals(getSafeString(inputObject, "result", null))
						&& inputObject.has(JSON_OUT_QUERY_PRODUCTS)) {
					return;
				}
				// An "invalid" result makes the stored user log out.
				if (inputObject.has("result") && "invalid".equals(getSafeString(inputObject, "result", null))) {
					new User(getContext()).logout();
				}
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Asks for the bought files of "DEDIC" and stores what is needed to download them.
	 */
	private static class FilesListGetter extends ConnectivityBase {
		public FilesListGetter(String requestName) {
			super(FilesListGetter.platform, FilesListGetter.myMethod, requestName);
		}
		public final static String platform = "1";
		public final static String myMethod = "getbought";

		public final static String JSON_GET_BOUGHT_PID = "pid";
		public final static String JSON_REQUEST_PID = "pid";
		public final static String JSON_GET_BOUGHT_VERSION = "version";
		public final static String JSON_GET_BOUGHT_DOWNLOAD_URL_BASE = "url";
		public final static String JSON_GET_BOUGHT_FILES = "files";
		private static final String JSON_FILEITEM_FILENAME = "filename";
		private static final String JSON_FILEITEM_HASH = "hash";
		private static final String JSON_FILEITEM_SIZE = "size";

		@Override
		public void prepare(Context context) throws JSONException {
			super.prepare(context);
			// The request names "DEDIC", and the reply is accepted only if it echoes that same
			// pid.
			request.put(JSON_REQUEST_PID, "DEDIC");
		}

		@Override
		public void onResponse(JSONObject inputObject) {
			if(!forceLogin(inputObject))
				return;
			String pid = getSafeString(inputObject, JSON_GET_BOUGHT_PID, null);
			if(!"DEDIC".equals(pid))
				return;
			final String urlBase = getSafeString(inputObject, JSON_GET_BOUGHT_DOWNLOAD_URL_BASE, null);
			final Integer version = getSafeInteger(inputObject, JSON_GET_BOUGHT_VERSION, null);
			// Without a version nothing is recorded, neither in Products3 nor in preferences.
			if ( version == null ) return ;
			Products3 realmProd;
			try {
				realmProd = new Products3();
			} catch (Products3.RealmError realmError) {
				realmError.printStackTrace();
				return;
			}
			// The new latest version is set before the update check, so isThereProductUpdate
			// compares against this reply's version. The Products3 handle is released before the
			// file list is parsed.
			realmProd.setLatestVersion("DEDIC", version);
			if( realmProd.isThereProductUpdate("DEDIC") )
				realmProd.onDownloadCompletion();
			realmProd.release();
			final ArrayList<String> names = new ArrayList<>();
			final ArrayList<String> hashes = new ArrayList<>();
			final ArrayList<String>	sizes = new ArrayList<>();
			// totalSize adds the size of every entry, including entries later skipped for a
			// missing filename or hash. For entries sized 100 and 50, where the second has no
			// hash, total_size is 150 while sizes holds only "100".
			long totalSize = 0;
			ArrayList<JSONObject> array = getSafeArray(inputObject, JSON_GET_BOUGHT_FILES);
			// A missing or empty "files" array leaves the stored file list untouched.
			if ($.notEmpty(array)) {
				String filename, hash;
				int size;
				for (JSONObject object : array) {
					filename = getSafeString(object, JSON_FILEITEM_FILENAME, null);
					hash = getSafeString(object, JSON_FILEITEM_HASH, null);
					// A missing size counts as 0.
					size = getSafeInteger(object, JSON_FILEITEM_SIZE, 0);
					totalSize += size;
					if( $.empty(filename) || $.empty(hash) )
						continue;
					// The three lists grow together, one element each per kept file, so their
					// positions stay aligned after joining with ";".
					names.add(filename);
					hashes.add(hash);
					sizes.add(String.valueOf(size));
				}
				Context context = getContext();
				// Without a context the parsed list is dropped and nothing is written.
				if(context == null)
					return;
				SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
				if(preferences != null) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("files_names", TextUtils.join(";", names));
					editor.putString("hashes", TextUtils.join(";", hashes));
					editor.putString("sizes", TextUtils.join(";", sizes));
					editor.putLong("total_size", totalSize);
					editor.putString("url_base", urlBase);
					// apply() saves the preferences in the background without waiting for the disk
					// write.
					editor.apply();
				}
			}
		}
	}
}
