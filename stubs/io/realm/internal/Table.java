// Stand-in for Realm Java: a table, known by its name, written for this project; not the real library.
package io.realm.internal;

public class Table {
    private final String name;

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
