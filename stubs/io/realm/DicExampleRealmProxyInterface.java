// Stand-in for Realm Java: accessors of DicExample that its model declares, written for this project; not the real library.
package io.realm;

public interface DicExampleRealmProxyInterface {
    String realmGet$example();

    void realmSet$example(String value);

    String realmGet$example_fa();

    void realmSet$example_fa(String value);
}
