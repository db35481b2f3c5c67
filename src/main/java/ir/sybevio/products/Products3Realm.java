package ir.sybevio.products;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The Realm of ProductModel3/ProductFile3, in the app's files dir. Needs Realm.init (AppBase.init) first;
 * the caller closes it.
 */
public class Products3Realm {
    private static final String products3DBName = "products3";
    private static final long products3DBVersion = 3;

    public static Realm getRealm() {
        return Realm.getInstance(new RealmConfiguration.Builder()
                .name(products3DBName)
                .modules(new ProductModule2())
                .deleteRealmIfMigrationNeeded()
                .schemaVersion(products3DBVersion)
                .build()
        );
    }
}
