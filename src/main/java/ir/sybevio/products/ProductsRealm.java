/*
 * Opens the older encrypted product database named "products" at schema version 2, built from
 * ProductModule2, and logs its records. getRealm derives the encryption key on each call, and
 * because of deleteRealmIfMigrationNeeded a schema change wipes the stored data instead of
 * migrating it.
 */
package ir.sybevio.products;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import ir.sybevio.inside.sharedlibs.settings.ProductModel;

@Deprecated
public class ProductsRealm {
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_LICENSED = 1;
    public static final int STATUS_DEMO = 2;
    public static final int STATUS_FREE = 3;
    private static final String TAG = "PRODUCTS_";
    private static final String productsDBName = "products";
    private static final long productsDBVersion = 2;
    /**
     * Realm requires a 64-byte encryption key, so getBytes produces exactly this many bytes.
     */
    public static final int KEY_LENGTH = 64;
    private static final char[] settingsKeySalt = {};

    // Derives the realm encryption key from the salt
    private static byte[] getBytes() {
        byte[] bytes = new byte[KEY_LENGTH];
        for (int i = 0; i < KEY_LENGTH; i++) {
            // Each byte chains to the previous salt char: the first is XORed with 1, later ones
            // with the previous char plus one, then 47 is added and the cast keeps the low eight
            // bits.
            int c = ((char) (i == 0 ? settingsKeySalt[i] ^ 1 : settingsKeySalt[i] ^ (settingsKeySalt[i - 1] + 1)));
            c += 47;
            bytes[i] = (byte) c;
        }
        return bytes;
    }

    public static Realm getRealm() {
        byte[] realmKey = getBytes();
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
                .name(productsDBName)
                .encryptionKey(realmKey)
                .modules(new ProductModule2())
                .deleteRealmIfMigrationNeeded()
                .schemaVersion(productsDBVersion)
                .build()
        );
        return realm;
    }

    /**
     * Opens its own Realm instance and closes it after logging; pid, validity and version are
     * joined with no separator.
     */
    public static void logSettings() {
        Realm realm = getRealm();
        RealmResults<ProductModel> items = realm.where(ProductModel.class).findAll();
        for (ProductModel result : items) {
            Log.v(TAG, "pid : " + result.getPid() + "" + result.isValid() + "" + result.getVersion());
        }
        realm.close();
    }
}
