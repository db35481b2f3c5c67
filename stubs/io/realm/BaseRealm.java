// Stand-in for Realm Java: base of Realm holding the per-thread object context the generated mediator sets
// while it builds a proxy, written for this project; not the real library.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Row;

import java.util.List;

public abstract class BaseRealm {
    static final ThreadLocal<RealmObjectContext> objectContext = new ThreadLocal<RealmObjectContext>() {
        @Override
        protected RealmObjectContext initialValue() {
            return new RealmObjectContext();
        }
    };

    static final class RealmObjectContext {
        BaseRealm realm;

        void set(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
            this.realm = realm;
        }

        void clear() {
            realm = null;
        }
    }
}
