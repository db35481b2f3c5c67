// Stand-in for Realm Java: accessors of DicMeaningItem that its model declares, written for this project; not the real library.
package io.realm;

public interface DicMeaningItemRealmProxyInterface {
    RealmList realmGet$examples();

    void realmSet$examples(RealmList value);

    String realmGet$meaning();

    void realmSet$meaning(String value);
}
