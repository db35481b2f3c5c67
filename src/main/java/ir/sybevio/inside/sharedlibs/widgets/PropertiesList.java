/*
 * A HashMap from String names to String values, with a static create factory and an add method
 * that returns the list itself so calls can be chained.
 */
package ir.sybevio.inside.sharedlibs.widgets;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PropertiesList extends HashMap<String, String> implements Cloneable, Serializable {
    public PropertiesList() {
        super();
    }

    public PropertiesList(Map<? extends String, ? extends String> map) {
        super(map);
    }

    public PropertiesList(int capacity) {
        super(capacity);
    }

    public PropertiesList(int capacity, float loadFactor) {
        super(capacity, loadFactor);
    }

    /**
     * A null key returns null without touching the map, so an entry stored under a null key cannot
     * be removed through this method.
     */
    @Override public String remove(Object key) {
        return key != null ? super.remove(key) : null;
    }

    public static PropertiesList create() {
        return new PropertiesList();
    }

    /**
     * Returns this, so PropertiesList.create().add("a", "1").add("b", "2") builds a two-entry list
     * in one expression.
     */
    public PropertiesList add(String name, String value) {
        put(name, value);
        return this;
    }
}
