package ir.sybevio.inside.sharedlibs.settings;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import ir.sybevio.products.ProductModule2;

/**
 * Named string options (RealmOptionItem rows, e.g. the login session) and the activated products
 * (ProductModel), kept in the "settings" Realm of the app's files dir.
 */
public class SettingsRealm {
	private static final String settingsDBName = "settings";

	/**
	 * The caller closes the returned Realm.
	 */
	public static Realm getRealm2(Context context) {
		Realm.init(context);
		return Realm.getInstance(new RealmConfiguration.Builder()
				.name(settingsDBName)
				.modules(new SettingsModule(), new ProductModule2())
				.build());
	}

	/**
	 * Returns defaultValue when the option is not set; with saveDefault, defaultValue is then stored
	 * as the option's value.
	 */
	public static String getOption(Context context, String name, String defaultValue, boolean saveDefault) {
		Realm realm = getRealm2(context);
		try {
			RealmOptionItem item = realm.where(RealmOptionItem.class).equalTo("name", name).findFirst();
			if (item != null) {
				return item.getValue();
			}
			if (saveDefault) {
				setOption(realm, name, defaultValue);
			}
			return defaultValue;
		} finally {
			realm.close();
		}
	}

	public static void setOption(Context context, String name, String value) {
		Realm realm = getRealm2(context);
		try {
			setOption(realm, name, value);
		} finally {
			realm.close();
		}
	}

	private static void setOption(Realm realm, String name, String value) {
		realm.beginTransaction();
		RealmOptionItem item = realm.where(RealmOptionItem.class).equalTo("name", name).findFirst();
		if (item == null) {
			item = realm.createObject(RealmOptionItem.class, name);
		}
		item.setValue(value);
		realm.commitTransaction();
	}

	public static void removeOption(Context context, String name) {
		Realm realm = getRealm2(context);
		try {
			RealmOptionItem item = realm.where(RealmOptionItem.class).equalTo("name", name).findFirst();
			if (item != null) {
				realm.beginTransaction();
				item.deleteFromRealm();
				realm.commitTransaction();
			}
		} finally {
			realm.close();
		}
	}
}
