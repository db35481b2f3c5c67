// Stand-in for Realm Java: schema of one model class (its name and fields), written for this project; not the real library.
package io.realm;

import java.util.List;

public class RealmObjectSchema {
    final String className;
    final List<String> fieldNames;

    RealmObjectSchema(String className, List<String> fieldNames) {
        this.className = className;
        this.fieldNames = fieldNames;
    }
}
