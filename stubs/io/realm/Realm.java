// Stand-in for Realm Java: an open instance of one Realm file (see RealmStore), with queries, transactions,
// object creation from classes, copies and JSON; written for this project; not the real library.
package io.realm;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Realm extends BaseRealm {
    private static File defaultDirectory;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.open(configuration);
    }

    public static synchronized void init(Context context) {
        defaultDirectory = context.getFilesDir();
    }

    static synchronized File defaultDirectory() {
        if (defaultDirectory == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return defaultDirectory;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        // Each call gives a new instance; Realm instead returns the thread's cached instance and
        // counts references, so that each getInstance needs its own close.
        return new Realm(configuration);
    }

    private void checkSchema(Class<?> clazz) {
        // Only closing and the schema are checked here; Realm also throws IllegalStateException
        // when an instance is used from a thread other than its own, or when data is changed
        // outside a write transaction.
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
        if (configuration.schema != null && !configuration.schema.contains(clazz)) {
            throw new IllegalArgumentException(clazz + " is not part of the schema for this Realm.");
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkSchema(clazz);
        // The query holds the objects present at this call, so objects added before findAll are
        // missed; Realm runs a query when its results are asked for and keeps those results live.
        return new RealmQuery<>(store.snapshot(clazz));
    }

    public void beginTransaction() {
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.writeLock.lock();
    }

    public void commitTransaction() {
        if (!store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        try {
            store.write();
        } finally {
            store.writeLock.unlock();
        }
        store.notifyListeners();
    }

    // Ends the write transaction without writing the file; unlike Realm, changes already made in memory during it
    // are not rolled back.
    public void cancelTransaction() {
        if (!store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Can't cancel a non-existing write transaction.");
        }
        store.writeLock.unlock();
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkSchema(clazz);
        // A class with a primary key gets an object with no key value set here; Realm throws for
        // such a class and asks for createObject(Class, Object) instead.
        return newObject(clazz);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkSchema(clazz);
        Field key = RealmStore.primaryKey(clazz);
        if (key == null) {
            throw new IllegalStateException(clazz.getSimpleName() + " has no primary key.");
        }
        E object = target(clazz, key, primaryKeyValue, false);
        RealmStore.set(key, object, primaryKeyValue);
        return object;
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        checkSchema(RealmStore.modelClass(object));
        return copy(object, false);
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        if (((RealmObject) realmObject).store != store || !((RealmObject) realmObject).isValid()) {
            throw new IllegalArgumentException("Only valid objects managed by this Realm can be copied.");
        }
        return detach(realmObject);
    }

    public <E extends RealmModel> E createObjectFromJson(Class<E> clazz, JSONObject json) {
        return fromJson(clazz, json, false);
    }

    public <E extends RealmModel> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        // For a class without a primary key this creates a new object; Realm throws
        // IllegalArgumentException, since such objects can't be updated.
        return fromJson(clazz, json, true);
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (store.writeLock.isHeldByCurrentThread()) {
            store.writeLock.unlock();
        }
        RealmStore.release(store);
    }

    public boolean isClosed() {
        return closed;
    }

    /** The open instances of the configuration's file, on all threads. */
    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        return RealmStore.instances(configuration);
    }

    // A new managed object; through the module's mediator (a proxy) where the class has one.
    private <E extends RealmModel> E newObject(Class<E> clazz) {
        RealmProxyMediator mediator = RealmConfiguration.mediatorOf(clazz);
        E object;
        try {
            object = mediator != null
                    ? mediator.newInstance(clazz, this, null, null, false, Collections.<String>emptyList())
                    : clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz, e);
        }
        for (Field f : RealmStore.fields(clazz)) {
            if (f.getType() == RealmList.class) {
                RealmStore.set(f, object, new RealmList<>());
            }
        }
        store.add((RealmObject) object);
        return object;
    }

    private static boolean sameKey(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    // The object to write into: with update, the one of the same primary key if there is one, else a new one.
    private <E extends RealmModel> E target(Class<E> clazz, Field key, Object value, boolean update) {
        if (key != null) {
            for (RealmObject o : store.snapshot((Class<RealmObject>) clazz)) {
                if (sameKey(RealmStore.get(key, o), value)) {
                    if (!update) {
                        throw new IllegalArgumentException("Primary key value already exists: " + value);
                    }
                    return (E) o;
                }
            }
        }
        return newObject(clazz);
    }

    <E extends RealmModel> E copy(E object, boolean update) {
        if (((RealmObject) object).store == store) {
            return object;
        }
        RealmProxyMediator mediator = RealmConfiguration.mediatorOf(RealmStore.modelClass(object));
        return mediator != null
                ? mediator.copyOrUpdate(this, object, update, new HashMap<RealmModel, RealmObjectProxy>())
                : copyIn(object, update);
    }

    // Stores an object (and the objects it holds) as a managed object; with update, into the object of the same
    // primary key if there is one.
    <E extends RealmModel> E copyIn(E object, boolean update) {
        Class<E> clazz = (Class<E>) RealmStore.modelClass(object);
        Field key = RealmStore.primaryKey(clazz);
        return copyFields(this, object, target(clazz, key, key == null ? null : RealmStore.get(key, object), update), update);
    }

    static <E extends RealmModel> E detach(E object) {
        RealmProxyMediator mediator = RealmConfiguration.mediatorOf(RealmStore.modelClass(object));
        return mediator != null && object instanceof RealmObjectProxy
                ? mediator.createDetachedCopy(object, Integer.MAX_VALUE, new HashMap<RealmModel, RealmObjectProxy.CacheData<RealmModel>>())
                : detachCopy(object);
    }

    // An unmanaged copy of a managed object and of the objects it holds.
    static <E extends RealmModel> E detachCopy(E object) {
        Class<E> clazz = (Class<E>) RealmStore.modelClass(object);
        try {
            return copyFields(null, object, clazz.getDeclaredConstructor().newInstance(), false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz, e);
        }
    }

    // Copies the fields of one object into another; the objects it holds are copied into the given Realm, or
    // detached when it is null.
    private static <E extends RealmModel> E copyFields(Realm realm, E from, E to, boolean update) {
        for (Field f : RealmStore.fields(RealmStore.modelClass(from))) {
            Object v = RealmStore.get(f, from);
            if (v instanceof RealmModel) {
                v = copyOrDetach(realm, (RealmModel) v, update);
            } else if (f.getType() == RealmList.class) {
                RealmList<RealmModel> list = new RealmList<>();
                for (Object e : v == null ? list : (List<?>) v) {
                    list.add(copyOrDetach(realm, (RealmModel) e, update));
                }
                v = list;
            }
            RealmStore.set(f, to, v);
        }
        return to;
    }

    private static <E extends RealmModel> E copyOrDetach(Realm realm, E object, boolean update) {
        return realm != null ? realm.copy(object, update) : detach(object);
    }

    private <E extends RealmModel> E fromJson(Class<E> clazz, JSONObject json, boolean update) {
        if (json == null) {
            return null;
        }
        checkSchema(clazz);
        RealmProxyMediator mediator = RealmConfiguration.mediatorOf(clazz);
        try {
            return mediator != null ? mediator.createOrUpdateUsingJsonObject(clazz, this, json, update)
                    : jsonIn(clazz, json, update);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not map Json", e);
        }
    }

    // Creates (or with update, updates the object of the same primary key) from JSON: keys name fields,
    // arrays of objects fill list fields, keys that name no field are skipped.
    <E extends RealmModel> E jsonIn(Class<E> clazz, JSONObject json, boolean update) throws JSONException {
        Field key = RealmStore.primaryKey(clazz);
        if (key != null && !json.has(key.getName())) {
            key = null;
        }
        E target = target(clazz, key, key == null ? null : jsonValue(key, json), update);
        for (Field f : RealmStore.fields(clazz)) {
            if (!json.has(f.getName())) {
                continue;
            }
            if (f.getType() == RealmList.class) {
                Class<E> itemClass = (Class<E>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                RealmList<E> list = new RealmList<>();
                JSONArray array = json.isNull(f.getName()) ? new JSONArray() : json.getJSONArray(f.getName());
                for (int i = 0; i < array.length(); i++) {
                    list.add(fromJson(itemClass, array.getJSONObject(i), update));
                }
                RealmStore.set(f, target, list);
            } else if (RealmModel.class.isAssignableFrom(f.getType())) {
                RealmStore.set(f, target, json.isNull(f.getName()) ? null
                        : fromJson((Class<E>) f.getType(), json.getJSONObject(f.getName()), update));
            } else if (!json.isNull(f.getName()) || !f.getType().isPrimitive()) {
                RealmStore.set(f, target, jsonValue(f, json));
            }
        }
        return target;
    }

    private static Object jsonValue(Field f, JSONObject json) throws JSONException {
        String name = f.getName();
        Class<?> t = f.getType();
        if (json.isNull(name)) {
            return null;
        } else if (t == String.class) {
            return json.getString(name);
        } else if (t == int.class || t == Integer.class) {
            return json.getInt(name);
        } else if (t == long.class || t == Long.class) {
            return json.getLong(name);
        } else if (t == boolean.class || t == Boolean.class) {
            return json.getBoolean(name);
        } else if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return json.getDouble(name);
        }
        throw new JSONException("Unsupported field type of " + name + ": " + t);
    }

    // Reads one JSON object of plain values from a stream.
    static JSONObject readJson(JsonReader reader) throws IOException {
        JSONObject json = new JSONObject();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                JsonToken token = reader.peek();
                if (token == JsonToken.BOOLEAN) {
                    json.put(name, reader.nextBoolean());
                } else if (token == JsonToken.NULL) {
                    reader.nextNull();
                    json.put(name, JSONObject.NULL);
                } else if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                    json.put(name, reader.nextString());
                } else {
                    // Nested objects and arrays are skipped, so a stream fills only plain fields
                    // and leaves list and object fields empty; Realm's generated proxies read them
                    // as well.
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return json;
    }
}
