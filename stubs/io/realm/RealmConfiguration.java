// Stand-in for Realm Java: names one Realm file (under the files dir given to Realm.init, or the directory
// given), its encryption key and its schema, taken from the modules; written for this project; not the real
// library.
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.internal.RealmProxyMediator;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RealmConfiguration {
    // model class -> mediator of the module that has one (e.g. SettingsModuleMediator)
    private static final Map<Class<?>, RealmProxyMediator> MEDIATORS = new HashMap<>();

    final File file;
    // null: the file is not encrypted
    final byte[] key;
    final long schemaVersion;
    final boolean deleteRealmIfMigrationNeeded;
    // null: every model class
    final Set<Class<?>> schema;

    private RealmConfiguration(Builder b) {
        File dir = b.directory != null ? b.directory : Realm.defaultDirectory();
        file = new File(b.name).isAbsolute() ? new File(b.name) : new File(dir, b.name);
        key = b.key;
        schemaVersion = b.schemaVersion;
        deleteRealmIfMigrationNeeded = b.deleteRealmIfMigrationNeeded;
        schema = b.modules == null ? null : new HashSet<Class<?>>();
        if (b.modules != null) {
            for (Object module : b.modules) {
                addModule(module.getClass());
            }
        }
    }

    private void addModule(Class<?> module) {
        RealmModule annotation = module.getAnnotation(RealmModule.class);
        if (annotation == null) {
            throw new IllegalArgumentException(module + " is not a RealmModule");
        }
        RealmProxyMediator mediator;
        try {
            mediator = (RealmProxyMediator) Class.forName("io.realm." + module.getSimpleName() + "Mediator")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            schema.addAll(Arrays.asList(annotation.classes()));
            return;
        }
        synchronized (MEDIATORS) {
            for (Class<?> c : mediator.getModelClasses()) {
                schema.add(c);
                MEDIATORS.put(c, mediator);
            }
        }
    }

    static RealmProxyMediator mediatorOf(Class<?> modelClass) {
        synchronized (MEDIATORS) {
            return MEDIATORS.get(modelClass);
        }
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public static class Builder {
        private File directory;
        private String name = "default.realm";
        private byte[] key;
        private long schemaVersion;
        private boolean deleteRealmIfMigrationNeeded;
        private Object[] modules;

        public Builder directory(File directory) {
            this.directory = directory;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        // The file is stored encrypted with this key (see RealmStore); it opens with this key only.
        public Builder encryptionKey(byte[] key) {
            this.key = key.clone();
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            modules = new Object[additionalModules.length + 1];
            modules[0] = baseModule;
            System.arraycopy(additionalModules, 0, modules, 1, additionalModules.length);
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
