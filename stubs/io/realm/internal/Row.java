// Stand-in for Realm Java: row type the generated mediator names, written for this project; not the real library.
package io.realm.internal;

public interface Row {
}
