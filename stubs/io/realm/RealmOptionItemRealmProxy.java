// Stand-in for Realm Java: the proxy of RealmOptionItem that SettingsModuleMediator builds and calls; its work is done by
// the stand-in's Realm. Written for this project; not the real library.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;

import ir.sybevio.inside.sharedlibs.settings.RealmOptionItem;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds table, schema and column info from the model's field names alone and passes copy, insert
 * and JSON work to Realm; the cache arguments go unused and validateTable checks no columns,
 * unlike Realm's generated proxy.
 */
public class RealmOptionItemRealmProxy extends RealmOptionItem implements RealmObjectProxy {

    static Table initTable(SharedRealm sharedRealm) {
        return new Table(getTableName());
    }

    static RealmObjectSchema createRealmObjectSchema(RealmSchema realmSchema) {
        return new RealmObjectSchema("RealmOptionItem", getFieldNames());
    }

    static ColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) {
        return new ColumnInfo(getFieldNames());
    }

    static List<String> getFieldNames() {
        return RealmStore.fieldNames(RealmOptionItem.class);
    }

    static String getTableName() {
        return "class_RealmOptionItem";
    }

    static RealmOptionItem copyOrUpdate(Realm realm, RealmOptionItem object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        return realm.copyIn(object, update);
    }

    static void insert(Realm realm, RealmOptionItem object, Map<RealmModel, Long> cache) {
        realm.copyIn(object, false);
    }

    static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        while (objects.hasNext()) {
            realm.copyIn(objects.next(), false);
        }
    }

    static void insertOrUpdate(Realm realm, RealmOptionItem object, Map<RealmModel, Long> cache) {
        realm.copyIn(object, true);
    }

    static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        while (objects.hasNext()) {
            realm.copyIn(objects.next(), true);
        }
    }

    static RealmOptionItem createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return realm.jsonIn(RealmOptionItem.class, json, update);
    }

    static RealmOptionItem createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        try {
            return realm.jsonIn(RealmOptionItem.class, Realm.readJson(reader), false);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The depth limits are ignored here, unlike Realm.
     */
    static RealmOptionItem createDetachedCopy(RealmOptionItem object, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        return Realm.detachCopy(object);
    }
}
