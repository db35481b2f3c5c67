// Stand-in for Realm Java: marker interface of model classes, written for this project; not the real library.
package io.realm;

public interface RealmModel {
}
