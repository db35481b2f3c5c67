// Stand-in for Realm Java: accessors of DicFaToDe that its model declares, written for this project; not the real library.
package io.realm;

public interface DicFaToDeRealmProxyInterface {
    int realmGet$ID();

    void realmSet$ID(int value);

    RealmList realmGet$germans();

    void realmSet$germans(RealmList value);

    String realmGet$persian();

    void realmSet$persian(String value);
}
