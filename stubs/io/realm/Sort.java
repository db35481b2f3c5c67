// Stand-in for Realm Java: sort order of results, written for this project; not the real library.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
