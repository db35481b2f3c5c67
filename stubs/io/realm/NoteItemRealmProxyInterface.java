// Stand-in for Realm Java: accessors of NoteItem that its model declares, written for this project; not the real library.
package io.realm;

public interface NoteItemRealmProxyInterface {
    int realmGet$ID();

    void realmSet$ID(int value);

    String realmGet$content();

    void realmSet$content(String value);
}
