/*
 * Handles product activation bookkeeping on the device. It registers products in the settings
 * Realm, promotes staged update files inside bundle folders, copies each static product's bundle
 * out of the app assets, and reports which stored products have no key. Each database method opens
 * its own Realm through SettingsRealm.getRealm2 and closes it before returning normally. If the
 * Realm cannot be opened, the method returns null or false instead of throwing. File methods
 * swallow and print exceptions, so callers get no failure signal.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import io.realm.Realm;
import io.realm.RealmResults;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.R;
import ir.sybevio.inside.sharedlibs.resources.FileUtils;
import ir.sybevio.inside.sharedlibs.settings.ProductModel;
import ir.sybevio.inside.sharedlibs.settings.SettingsRealm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * This class used by application for doing different activation task
 */
public class Activation {

	private static final String TAG = "Activation";

	/**
	 * Marks a staged replacement inside a bundle folder: updateFiles strips this prefix, so
	 * "update.data.pack" replaces "data.pack" in the same folder.
	 */
	public static final String updatePrefix = "update.";
	// TODO:DISCUSS do we really need these variables as public (this files are
	// genneric to apps?)
	public static final String bundlesPath = "bundles" + File.separator;
	public static final String defaultPackPath = "data.pack";
	public static final String defaultPackPDBPath = "data.pdb";
	public static final String defaultFileName = "data.xml";
	private static final String activationSharedPref = "code";
	/**
	 * Passed unchanged as the last argument of FileUtils.copyAssetFolder in copyFromAssets.
	 */
	private static final boolean DEBUG_FORCE_COPY_ASSET = false;

	private static final String keyChanger = gen();

	private Context context;

	public static class SettingsDatabaseError extends Exception {
	}

	/**
	 * Static factory; each call returns a new instance bound to the given context, with nothing
	 * cached.
	 */
	public static Activation Builder(Context context) {
		return new Activation(context);
	}

	private Activation(Context context) {
		this.context = context;
	}

	/**
	 * 
	 * @param product
	 * @return the product itself or null if can't add
	 */
	public Product register(Product product) {
		// If getRealm2 throws or returns null, the product is not saved and null is returned.
		// Otherwise the product saves itself into the open Realm, which is then closed, and the
		// same object is returned.
		Realm settingsRealm;
		try {
			settingsRealm = SettingsRealm.getRealm2(context);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (settingsRealm == null) {
			return null;
		}
		product.save(settingsRealm);
		settingsRealm.close();
		return product;
	}

	/**
	 * Internal storage is processed before external storage, each in its own try. An exception on
	 * one root is printed and does not stop the other.
	 */
	public void updateFiles() {
		try {
			updateFiles(AppBase.getInternalStorage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			updateFiles(AppBase.getExternalStorage());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans only one level of subfolders under rootStorage/bundles/ and ignores plain files placed
	 * directly in bundles/. A null root or a missing bundles folder makes this a no-op.
	 */
	private void updateFiles(File rootStorage) {
		if (rootStorage == null) {
			return;
		}
		File updateFolder = new File(rootStorage, bundlesPath);
		if (!updateFolder.exists()) {
			return;
		}
		for (File bundle : updateFolder.listFiles()) {
			if (!bundle.isDirectory()) {
				continue;
			}
			for (File f : bundle.listFiles()) {
				String name = f.getName();
				// The empty-file check runs before the prefix check, so any zero-length file in a
				// bundle is deleted, prefixed or not, and is never renamed.
				if (f.length() == 0) {
					f.delete();
					continue;
				}
				if (!name.startsWith(updatePrefix)) {
					continue;
				}
				File newFile = new File(bundle, name.substring(updatePrefix
						.length()));
				// delete old or it won`t move
				if (newFile.exists())
					if (!newFile.delete()) {
						Log.v(TAG, "can't delete" + newFile.getAbsolutePath());
					}
				// A failed rename is only logged; the prefixed file stays where it is and is tried
				// again on the next updateFiles call.
				if (!f.renameTo(newFile)) {
					Log.v(TAG,
							"can't move " + f.getAbsolutePath() + " to "
									+ newFile.getAbsolutePath());
				} else {
					Log.v(TAG,
							"moved " + f.getAbsolutePath() + " to "
									+ newFile.getAbsolutePath());
				}

			}
		}
	}

	/**
	 * For each static product of the current ICurrent, copies the asset folder "bundles/<pid>" to
	 * the writable file at the same relative path. No current object, or a null or empty product
	 * array, copies nothing.
	 */
	public void copyFromAssets() {
		ICurrent current = CurrentSingleton.getInstance().getCurrent();
		if (current == null) {
			return;
		}
		Product[] products = current.getStaticProducts();
		if (products == null || products.length == 0) {
			return;
		}
		for (Product p : products) {
			String folderPath = bundlesPath + p.getPid();
			File bundlePath = AppBase.getWritableFile(folderPath);
			Log.v(TAG, "asset folder : " + folderPath + " to "
					+ bundlePath.getAbsolutePath());
			try {
				FileUtils.copyAssetFolder(context.getAssets(), folderPath,
						bundlePath, DEBUG_FORCE_COPY_ASSET);
			} catch (FileUtils.NoFreeSpace e) {
				e.printStackTrace();
				AppBase.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								context,
								context.getString(R.string.disk_is_full),
								Toast.LENGTH_LONG).show();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true at the first ProductModel whose key $.empty reports as empty, closing the Realm
	 * on that path too. A database that cannot be opened gives false, the same answer as "all
	 * licensed".
	 */
	public boolean isAnyUnlicensed() {
		Realm settingsRealm;
		try {
			settingsRealm = SettingsRealm.getRealm2(context);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (settingsRealm == null) {
			return false;
		}
		RealmResults<ProductModel> products = settingsRealm
				.where(ProductModel.class).findAll();
		for (ProductModel p : products) {
			if ($.empty(p.getKey())) {
				settingsRealm.close();
				return true;
			}
		}
		settingsRealm.close();
		return false;
	}

	/**
	 * Returns the pids of every ProductModel with an empty key, in Realm result order. It returns
	 * null when the database cannot be opened and an empty list when every product has a key.
	 */
	public List<String> getUnlicensedIdList() {
		Realm settingsRealm;
		try {
			settingsRealm = SettingsRealm.getRealm2(context);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (settingsRealm == null) {
			return null;
		}
		RealmResults<ProductModel> products = settingsRealm
				.where(ProductModel.class).findAll();
		List<String> ids = new ArrayList<>();
		for (ProductModel p : products) {
			if ($.empty(p.getKey())) {
				ids.add(p.getPid());
			}
		}
		settingsRealm.close();
		return ids;
	}

	private static String gen() {
		return "KEY_CHANGER_PLACEHOLDER";
	}

}
