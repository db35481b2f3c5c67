// Stand-in for Realm Java: listener called after a commit that changed an object, written for this project; not the real library.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
