// Stand-in for Realm Java: accessors of DicString that its model declares, written for this project; not the real library.
package io.realm;

public interface DicStringRealmProxyInterface {
    String realmGet$value();

    void realmSet$value(String value);
}
