// Stand-in for Realm Java: the column names of a table, written for this project; not the real library.
package io.realm.internal;

import java.util.List;

public class ColumnInfo {
    private final List<String> columns;

    public ColumnInfo(List<String> columns) {
        this.columns = columns;
    }

    public List<String> getColumns() {
        return columns;
    }
}
