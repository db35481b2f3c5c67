// Stand-in for Realm Java: the objects of one Realm file, shared by every open instance of that file, written
// back (Java serialization) on each commit and dropped when the last instance closes; plus the reflection
// helpers over model fields. A file with an encryption key is stored encrypted with it (AES-GCM, javax.crypto):
// as in Realm, it opens with that key only, and a file without a key opens with none. Written for this
// project; not the real library.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the objects of one Realm file in memory, shared by every instance opened on its path, and
 * rewrites the whole file by Java serialization, sealed with AES-GCM when a key is set, on each
 * write; Realm keeps its own native file format instead.
 */
final class RealmStore {
    private static final Map<String, RealmStore> OPEN = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File file;
    // null: not encrypted
    private final byte[] key;
    private final long schemaVersion;
    private int instances;
    boolean open = true;
    final ReentrantLock writeLock = new ReentrantLock();
    // model class name -> its objects
    private HashMap<String, ArrayList<RealmObject>> tables = new HashMap<>();
    // objects with change listeners -> their field values at the last notification
    final Map<RealmObject, List<Object>> watched = new IdentityHashMap<>();

    private RealmStore(RealmConfiguration config) {
        file = config.file;
        key = config.key;
        schemaVersion = config.schemaVersion;
        if (file.length() > 0) {
            byte[] data;
            try {
                data = decrypt(Files.readAllBytes(file.toPath()));
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalArgumentException("Realm file decryption failed: " + file, e);
            }
            try (ObjectInputStream in = new ModelInputStream(new ByteArrayInputStream(data))) {
                if (in.readLong() == schemaVersion) {
                    tables = (HashMap<String, ArrayList<RealmObject>>) in.readObject();
                } else if (!config.deleteRealmIfMigrationNeeded) {
                    throw new IllegalStateException("Migration is required for " + file);
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read Realm file " + file, e);
            }
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject o : table) {
                    o.store = this;
                }
            }
        }
        if (file.length() == 0 || tables.isEmpty()) {
            write();
        }
    }

    static synchronized RealmStore open(RealmConfiguration config) {
        RealmStore store = OPEN.get(config.getPath());
        if (store == null) {
            store = new RealmStore(config);
            OPEN.put(config.getPath(), store);
        } else if (!Arrays.equals(store.key, config.key)) {
            throw new IllegalArgumentException("Wrong key used to decrypt Realm: " + config.getPath());
        }
        store.instances++;
        return store;
    }

    static synchronized int instances(RealmConfiguration config) {
        RealmStore store = OPEN.get(config.getPath());
        return store == null ? 0 : store.instances;
    }

    static synchronized void release(RealmStore store) {
        if (--store.instances == 0) {
            store.open = false;
            store.watched.clear();
            OPEN.remove(store.file.getAbsolutePath());
        }
    }

    synchronized List<RealmObject> table(Class<?> modelClass) {
        ArrayList<RealmObject> table = tables.get(modelClass.getName());
        if (table == null) {
            table = new ArrayList<>();
            tables.put(modelClass.getName(), table);
        }
        return table;
    }

    synchronized <E> List<E> snapshot(Class<E> modelClass) {
        return new ArrayList<>((List<E>) table(modelClass));
    }

    synchronized void add(RealmObject o) {
        o.store = this;
        table(modelClass(o)).add(o);
    }

    synchronized void delete(RealmObject o) {
        table(modelClass(o)).remove(o);
        watched.remove(o);
        o.deleted = true;
    }

    synchronized void write() {
        File tmp = new File(file.getPath() + ".tmp");
        file.getAbsoluteFile().getParentFile().mkdirs();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeLong(schemaVersion);
                out.writeObject(tables);
            }
            Files.write(tmp.toPath(), encrypt(bytes.toByteArray()));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot write Realm file " + file, e);
        }
    }

    // The stored bytes: with a key, the IV and then the sealed data.
    private byte[] encrypt(byte[] data) throws GeneralSecurityException {
        if (key == null) {
            return data;
        }
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
        byte[] stored = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, stored, IV_LENGTH, sealed.length);
        return stored;
    }

    // Fails (its tag does not match) when the file was sealed with another key or with none.
    private byte[] decrypt(byte[] stored) throws GeneralSecurityException {
        if (key == null) {
            return stored;
        }
        if (stored.length < IV_LENGTH) {
            throw new GeneralSecurityException("Not an encrypted Realm file");
        }
        return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(stored, IV_LENGTH)).doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
    }

    // AES-GCM under the SHA-256 of the whole key.
    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Hashing the key lets a key of any length work here, whereas Realm rejects any encryption
        // key that is not 64 bytes long.
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    // Calls the listeners of every watched object whose fields changed since the last call.
    void notifyListeners() {
        // Listeners run right here on the calling thread, in one pass after the values are
        // compared; Realm delivers object notifications asynchronously through the Looper of each
        // thread that registered them.
        List<RealmObject> changed = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<RealmObject, List<Object>> e : watched.entrySet()) {
                List<Object> now = values(e.getKey());
                if (!now.equals(e.getValue())) {
                    e.setValue(now);
                    changed.add(e.getKey());
                }
            }
        }
        for (RealmObject o : changed) {
            for (RealmChangeListener l : new ArrayList<>(o.listeners)) {
                l.onChange(o);
            }
        }
    }

    static Class<?> modelClass(Object o) {
        return o instanceof RealmObjectProxy ? o.getClass().getSuperclass() : o.getClass();
    }

    // The stored fields of a model class: every instance field up to RealmObject.
    static synchronized List<Field> fields(Class<?> modelClass) {
        List<Field> fields = FIELDS.get(modelClass);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = modelClass; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            FIELDS.put(modelClass, fields);
        }
        return fields;
    }

    static List<String> fieldNames(Class<?> modelClass) {
        List<String> names = new ArrayList<>();
        for (Field f : fields(modelClass)) {
            names.add(f.getName());
        }
        return names;
    }

    static Field field(Class<?> modelClass, String name) {
        for (Field f : fields(modelClass)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + modelClass.getSimpleName());
    }

    static Field primaryKey(Class<?> modelClass) {
        for (Field f : fields(modelClass)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object o, Object value) {
        Class<?> t = f.getType();
        if (value instanceof Number) {
            Number n = (Number) value;
            if (t == int.class || t == Integer.class) {
                value = n.intValue();
            } else if (t == long.class || t == Long.class) {
                value = n.longValue();
            } else if (t == double.class || t == Double.class) {
                value = n.doubleValue();
            } else if (t == float.class || t == Float.class) {
                value = n.floatValue();
            }
        }
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // Field values as compared for change listeners: lists by their elements, byte arrays by content.
    static List<Object> values(Object o) {
        List<Object> values = new ArrayList<>();
        for (Field f : fields(modelClass(o))) {
            Object v = get(f, o);
            values.add(v instanceof List ? new ArrayList<>((List<?>) v)
                    : v instanceof byte[] ? ByteBuffer.wrap(((byte[]) v).clone()) : v);
        }
        return values;
    }

    // Resolves model classes through the loader that holds the models.
    private static final class ModelInputStream extends ObjectInputStream {
        ModelInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, RealmStore.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
