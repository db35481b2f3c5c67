// Stand-in for Realm Java: the proxy of ProductFile that SettingsModuleMediator builds and calls; its work is done by
// the stand-in's Realm. Written for this project; not the real library.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;

import ir.sybevio.inside.sharedlibs.settings.ProductFile;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductFileRealmProxy extends ProductFile implements RealmObjectProxy {

    static Table initTable(SharedRealm sharedRealm) {
        return new Table(getTableName());
    }

    static RealmObjectSchema createRealmObjectSchema(RealmSchema realmSchema) {
        return new RealmObjectSchema("ProductFile", getFieldNames());
    }

    static ColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) {
        // No check of the file's table is made here; Realm's generated proxies throw
        // RealmMigrationNeededException when the table and the model differ.
        return new ColumnInfo(getFieldNames());
    }

    static List<String> getFieldNames() {
        return RealmStore.fieldNames(ProductFile.class);
    }

    static String getTableName() {
        return "class_ProductFile";
    }

    static ProductFile copyOrUpdate(Realm realm, ProductFile object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        return realm.copyIn(object, update);
    }

    static void insert(Realm realm, ProductFile object, Map<RealmModel, Long> cache) {
        realm.copyIn(object, false);
    }

    static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        while (objects.hasNext()) {
            realm.copyIn(objects.next(), false);
        }
    }

    static void insertOrUpdate(Realm realm, ProductFile object, Map<RealmModel, Long> cache) {
        realm.copyIn(object, true);
    }

    static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        while (objects.hasNext()) {
            realm.copyIn(objects.next(), true);
        }
    }

    static ProductFile createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return realm.jsonIn(ProductFile.class, json, update);
    }

    static ProductFile createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        try {
            return realm.jsonIn(ProductFile.class, Realm.readJson(reader), false);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static ProductFile createDetachedCopy(ProductFile object, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // The depth limits and the cache are ignored, so the whole object graph is always copied;
        // Realm's proxies stop at maxDepth.
        return Realm.detachCopy(object);
    }
}
