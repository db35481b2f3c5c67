// Stand-in for Realm Java: a list field of a model (kept and written with its owner), written for this
// project; not the real library.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmQuery<E> where() {
        return new RealmQuery<>(new ArrayList<>(this));
    }

    public void deleteAllFromRealm() {
        for (E e : new ArrayList<>(this)) {
            ((RealmObject) e).deleteFromRealm();
        }
        clear();
    }
}
