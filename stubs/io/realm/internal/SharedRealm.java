// Stand-in for Realm Java: shared-realm type the generated mediator names, written for this project; not the real library.
package io.realm.internal;

public class SharedRealm {
}
