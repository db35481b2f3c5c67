// Stand-in for Realm Java: filters the objects of a class or of a list by field values (fields read by name),
// written for this project; not the real library.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filters the given list in memory by reflected field values; findAll gives a fixed list that
 * never updates, unlike Realm's live query results.
 */
public class RealmQuery<E> {
    private interface Condition {
        boolean matches(Object value);
    }

    private final List<E> source;
    private final List<Field> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(List<E> source) {
        this.source = source;
    }

    private RealmQuery<E> add(String fieldName, Condition condition) {
        // A wrong field name throws only when the source has objects; Realm checks names against
        // the schema even when there are none.
        if (!source.isEmpty()) {
            fields.add(RealmStore.field(RealmStore.modelClass(source.get(0)), fieldName));
            conditions.add(condition);
        }
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, final String value, final Case casing) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object v) {
                return v == null ? value == null
                        : casing == Case.INSENSITIVE ? ((String) v).equalsIgnoreCase(value) : v.equals(value);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final Integer value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object v) {
                return v == null ? value == null : value != null && ((Number) v).longValue() == value;
            }
        });
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return beginsWith(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String fieldName, final String value, final Case casing) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object v) {
                return v != null && ((String) v).regionMatches(casing == Case.INSENSITIVE, 0, value, 0, value.length());
            }
        });
    }

    public RealmQuery<E> contains(String fieldName, final String value, final Case casing) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object v) {
                return v != null && (casing == Case.INSENSITIVE
                        ? ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                        : ((String) v).contains(value));
            }
        });
    }

    private boolean matches(E e) {
        for (int i = 0; i < conditions.size(); i++) {
            if (!conditions.get(i).matches(RealmStore.get(fields.get(i), e))) {
                return false;
            }
        }
        return true;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E e : source) {
            if (matches(e)) {
                found.add(e);
            }
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        for (E e : source) {
            if (matches(e)) {
                return e;
            }
        }
        return null;
    }
}
