// Stand-in for Realm Java: accessors of DicItem that its model declares, written for this project; not the real library.
package io.realm;

public interface DicItemRealmProxyInterface {
    int realmGet$ID();

    void realmSet$ID(int value);

    byte[] realmGet$deMeaning();

    void realmSet$deMeaning(byte[] value);

    boolean realmGet$german();

    void realmSet$german(boolean value);

    RealmList realmGet$meanings();

    void realmSet$meanings(RealmList value);

    String realmGet$meta();

    void realmSet$meta(String value);

    boolean realmGet$persian();

    void realmSet$persian(boolean value);

    RealmList realmGet$phrases();

    void realmSet$phrases(RealmList value);

    boolean realmGet$premium();

    void realmSet$premium(boolean value);

    RealmList realmGet$related();

    void realmSet$related(RealmList value);

    String realmGet$voice();

    void realmSet$voice(String value);

    String realmGet$word();

    void realmSet$word(String value);
}
