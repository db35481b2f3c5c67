// Stand-in for Realm Java: marks the proxy subclasses of models, written for this project; not the real library.
package io.realm.internal;

public interface RealmObjectProxy {
    class CacheData<E> {
    }
}
