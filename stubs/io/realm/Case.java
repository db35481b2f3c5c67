// Stand-in for Realm Java: string comparison mode of queries, written for this project; not the real library.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
