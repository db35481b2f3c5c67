/*
 * Realm library module whose schema is RealmOptionItem and ProductFile.
 */
package ir.sybevio.inside.sharedlibs.settings;

import io.realm.annotations.RealmModule;

@RealmModule(
		classes = {RealmOptionItem.class, ProductFile.class},
		library = true
)
public class SettingsModule {
}
