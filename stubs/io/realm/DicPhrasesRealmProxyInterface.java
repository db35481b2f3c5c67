// Stand-in for Realm Java: accessors of DicPhrases that its model declares, written for this project; not the real library.
package io.realm;

public interface DicPhrasesRealmProxyInterface {
    String realmGet$german();

    void realmSet$german(String value);

    String realmGet$persian();

    void realmSet$persian(String value);
}
