// Stand-in for Realm Java: the objects a query found, in order, written for this project; not the real library.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wraps a fixed list, so these results neither follow later commits nor drop deleted objects,
 * unlike Realm's live, auto-updating RealmResults.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    public E first() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return items.get(0);
    }

    // Strings sort ignoring case first, then by case; nulls come first.
    public RealmResults<E> sort(final String fieldName, Sort sortOrder) {
        List<E> sorted = new ArrayList<>(items);
        if (!sorted.isEmpty()) {
            final java.lang.reflect.Field f = RealmStore.field(RealmStore.modelClass(sorted.get(0)), fieldName);
            Comparator<E> byField = new Comparator<E>() {
                @Override
                public int compare(E a, E b) {
                    Object x = RealmStore.get(f, a), y = RealmStore.get(f, b);
                    if (x == null || y == null) {
                        return x == null ? (y == null ? 0 : -1) : 1;
                    }
                    if (x instanceof String) {
                        int c = String.CASE_INSENSITIVE_ORDER.compare((String) x, (String) y);
                        return c != 0 ? c : ((String) x).compareTo((String) y);
                    }
                    return ((Comparable<Object>) x).compareTo(y);
                }
            };
            Collections.sort(sorted, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(byField) : byField);
        }
        return new RealmResults<>(sorted);
    }
}
