// Stand-in for Realm Java: accessors of FilePackItem that its model declares, written for this project; not the real library.
package io.realm;

public interface FilePackItemRealmProxyInterface {
    String realmGet$filename();

    void realmSet$filename(String value);

    long realmGet$length();

    void realmSet$length(long value);

    String realmGet$meta();

    void realmSet$meta(String value);

    long realmGet$start();

    void realmSet$start(long value);
}
