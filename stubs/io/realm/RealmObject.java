// Stand-in for Realm Java: base of the models; a managed object belongs to the shared objects of one Realm
// file, written for this project; not the real library.
package io.realm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class RealmObject implements RealmModel, Serializable {
    transient RealmStore store;
    transient boolean deleted;
    transient List<RealmChangeListener> listeners;

    // Unmanaged objects are always valid; managed ones until deleted or until their file is closed.
    public final boolean isValid() {
        return store == null || (!deleted && store.open);
    }

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.delete(this);
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (store == null) {
            throw new IllegalArgumentException("Only managed objects can have change listeners.");
        }
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
        synchronized (store) {
            if (!store.watched.containsKey(this)) {
                store.watched.put(this, RealmStore.values(this));
            }
        }
    }

    public final void removeChangeListener(RealmChangeListener listener) {
        if (listeners != null && listeners.remove(listener) && listeners.isEmpty() && store != null) {
            synchronized (store) {
                store.watched.remove(this);
            }
        }
    }
}
