/*
 * Routes each Realm schema, copy, insert and JSON call for ProductFile and RealmOptionItem to the
 * static methods of the matching generated proxy class. Every dispatching method first resolves a
 * model class, compares it against the two known classes in turn, and throws the exception built
 * by getMissingProxyClassException for anything else. Methods given a class argument call
 * checkClass before comparing, while methods given an object derive the class from it, taking the
 * superclass when the object is a RealmObjectProxy. The only shared state is MODEL_CLASSES, built
 * once when the class loads and handed out read-only.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;

import ir.sybevio.inside.sharedlibs.settings.ProductFile;
import ir.sybevio.inside.sharedlibs.settings.RealmOptionItem;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RealmProxyMediator implementation keeping track of all RealmObject classes in 'settings' module.
 * <p>
 * <b>Warning:</b> Auto-generated code.
 */
@RealmModule
class SettingsModuleMediator extends RealmProxyMediator {

    /**
     * The fixed set of model classes this module covers, returned as-is by getModelClasses.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>();
        modelClasses.add(ProductFile.class);
        modelClasses.add(RealmOptionItem.class);
        // Wrapped as unmodifiable after filling, so callers of getModelClasses cannot add or
        // remove classes from the shared set.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Table createTable(Class<? extends RealmModel> clazz, SharedRealm sharedRealm) {
        checkClass(clazz);

        // Each model class maps to exactly one proxy initTable call, and any other class falls
        // through to the missing-proxy exception.
        if (clazz.equals(ProductFile.class)) {
            return ProductFileRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(RealmOptionItem.class)) {
            return RealmOptionItemRealmProxy.initTable(sharedRealm);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public RealmObjectSchema createRealmObjectSchema(Class<? extends RealmModel> clazz, RealmSchema realmSchema) {
        checkClass(clazz);

        if (clazz.equals(ProductFile.class)) {
            return ProductFileRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(RealmOptionItem.class)) {
            return RealmOptionItemRealmProxy.createRealmObjectSchema(realmSchema);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public ColumnInfo validateTable(Class<? extends RealmModel> clazz, SharedRealm sharedRealm, boolean allowExtraColumns) {
        checkClass(clazz);

        if (clazz.equals(ProductFile.class)) {
            return ProductFileRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(RealmOptionItem.class)) {
            return RealmOptionItemRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public List<String> getFieldNames(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(ProductFile.class)) {
            return ProductFileRealmProxy.getFieldNames();
        } else if (clazz.equals(RealmOptionItem.class)) {
            return RealmOptionItemRealmProxy.getFieldNames();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getTableName(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(ProductFile.class)) {
            return ProductFileRealmProxy.getTableName();
        } else if (clazz.equals(RealmOptionItem.class)) {
            return RealmOptionItemRealmProxy.getTableName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The object context is filled before any proxy is constructed and is cleared in the
        // finally block, so it is reset whether a proxy is returned or checkClass or the
        // missing-proxy branch throws.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // checkClass sits inside the try, so a failing check still reaches the clear in the
            // finally block.
            checkClass(clazz);

            if (clazz.equals(ProductFile.class)) {
                // clazz.cast turns the proxy into the requested type E; this works because clazz
                // equals ProductFile here and the proxy is usable as a ProductFile.
                return clazz.cast(new ProductFileRealmProxy());
            } else if (clazz.equals(RealmOptionItem.class)) {
                return clazz.cast(new RealmOptionItemRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            objectContext.clear();
        }
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    @Override
    @SuppressWarnings("cast")
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (obj instanceof RealmObjectProxy) ? (Class<E>) obj.getClass().getSuperclass() : (Class<E>) obj.getClass();

        // Example: a managed ProductFile arrives as a ProductFileRealmProxy whose superclass
        // ProductFile matches here, while an unmanaged ProductFile matches through its own class.
        // Unlike the class-argument methods, no checkClass call precedes this dispatch.
        if (clazz.equals(ProductFile.class)) {
            return clazz.cast(ProductFileRealmProxy.copyOrUpdate(realm, (ProductFile) obj, update, cache));
        } else if (clazz.equals(RealmOptionItem.class)) {
            return clazz.cast(RealmOptionItemRealmProxy.copyOrUpdate(realm, (RealmOptionItem) obj, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long>cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

        // The caller's cache is passed through unchanged, so repeated single inserts that share
        // one map also share its object-to-row bookkeeping.
        if (clazz.equals(ProductFile.class)) {
            ProductFileRealmProxy.insert(realm, (ProductFile) object, cache);
        } else if (clazz.equals(RealmOptionItem.class)) {
            RealmOptionItemRealmProxy.insert(realm, (RealmOptionItem) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Routes the whole collection by the class of its first element only. That element goes
     * through the single-object insert, and the rest go to the iterator overload of the same
     * proxy. An empty collection falls through the hasNext check and does nothing.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One cache, sized to the collection, is created per call and shared by the first insert
        // and the iterator insert. Objects already seen in this batch are therefore recorded in
        // one place.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();
            if (clazz.equals(ProductFile.class)) {
                ProductFileRealmProxy.insert(realm, (ProductFile) object, cache);
                // The iterator overload is only called when at least one element remains after the
                // first. Example: for three RealmOptionItem objects, one goes through the single
                // insert and two through the iterator.
                if (iterator.hasNext()) {
                    ProductFileRealmProxy.insert(realm, iterator, cache);
                }
            } else if (clazz.equals(RealmOptionItem.class)) {
                RealmOptionItemRealmProxy.insert(realm, (RealmOptionItem) object, cache);
                if (iterator.hasNext()) {
                    RealmOptionItemRealmProxy.insert(realm, iterator, cache);
                }
            } else {
                throw getMissingProxyClassException(clazz);
            }
        }
    }

    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (obj instanceof RealmObjectProxy) ? (Class<RealmModel>) obj.getClass().getSuperclass() : (Class<RealmModel>) obj.getClass();

        // Same class resolution as insert, but the proxy's insertOrUpdate is called, so objects
        // are written through the update path rather than as plain inserts.
        if (clazz.equals(ProductFile.class)) {
            ProductFileRealmProxy.insertOrUpdate(realm, (ProductFile) obj, cache);
        } else if (clazz.equals(RealmOptionItem.class)) {
            RealmOptionItemRealmProxy.insertOrUpdate(realm, (RealmOptionItem) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Mirrors the bulk insert. The first element picks the proxy, the remaining elements go
     * through that proxy's iterator overload, one cache is shared for the call, and an empty
     * collection does nothing.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();
            if (clazz.equals(ProductFile.class)) {
                ProductFileRealmProxy.insertOrUpdate(realm, (ProductFile) object, cache);
                // Guarded the same way as the bulk insert, so the iterator overload never receives
                // an already-exhausted iterator.
                if (iterator.hasNext()) {
                    ProductFileRealmProxy.insertOrUpdate(realm, iterator, cache);
                }
            } else if (clazz.equals(RealmOptionItem.class)) {
                RealmOptionItemRealmProxy.insertOrUpdate(realm, (RealmOptionItem) object, cache);
                if (iterator.hasNext()) {
                    RealmOptionItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                }
            } else {
                throw getMissingProxyClassException(clazz);
            }
        }
    }

    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The class is checked before the JSON is handed over, and the update flag is passed
        // through unchanged to the proxy.
        checkClass(clazz);

        if (clazz.equals(ProductFile.class)) {
            return clazz.cast(ProductFileRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(RealmOptionItem.class)) {
            return clazz.cast(RealmOptionItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        // The reader is passed straight to the chosen proxy, which consumes the stream. This
        // method does no parsing itself.
        checkClass(clazz);

        if (clazz.equals(ProductFile.class)) {
            return clazz.cast(ProductFileRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(RealmOptionItem.class)) {
            return clazz.cast(RealmOptionItemRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * The class compared is always the argument's superclass, with no instanceof test, so the
     * argument is expected to be a proxy instance. Example: a ProductFileRealmProxy resolves to
     * ProductFile.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(ProductFile.class)) {
            // Copying starts at depth 0 and is bounded by maxDepth. The shared cache is passed on
            // to the proxy for reuse across the copy.
            return clazz.cast(ProductFileRealmProxy.createDetachedCopy((ProductFile) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(RealmOptionItem.class)) {
            return clazz.cast(RealmOptionItemRealmProxy.createDetachedCopy((RealmOptionItem) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public boolean transformerApplied() {
        return true;
    }
}
