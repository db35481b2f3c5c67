/*
 * Limits the index Realm's schema to FilePackItem, as a library module.
 */
package ir.sybevio.inside.sharedlibs.resources.filepack;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {FilePackItem.class}, library = true)
public class FilePackModules {
}
