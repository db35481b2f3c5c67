// Stand-in for Realm Java: schema type the generated mediator names, written for this project; not the real library.
package io.realm;

public class RealmSchema {
}
