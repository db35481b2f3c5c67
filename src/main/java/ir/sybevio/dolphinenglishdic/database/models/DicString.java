/*
 * A Realm model that stores a single string. The public getter and the chaining setter go through
 * the realmGet$/realmSet$ accessors, which here just read and write the field.
 */
package ir.sybevio.dolphinenglishdic.database.models;

import io.realm.DicStringRealmProxyInterface;
import io.realm.RealmObject;

public class DicString extends RealmObject implements DicStringRealmProxyInterface {
    private String value;

    public String getValue() {
        return realmGet$value();
    }

    /**
     * Returns this so calls can be chained, as in new DicString().setValue(s).
     */
    public DicString setValue(String value) {
        realmSet$value(value);
        return this;
    }

    @Override
    public String realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }
}
