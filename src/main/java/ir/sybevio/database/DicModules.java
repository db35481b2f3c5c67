/*
 * Realm schema module that groups the six dictionary model classes for one Realm configuration.
 */
package ir.sybevio.database;

import io.realm.annotations.RealmModule;

import ir.sybevio.dolphinenglishdic.database.models.DicString;

@RealmModule(classes = {
    DicItem.class, DicMeaningItem.class, DicExample.class, DicString.class, DicFaToDe.class, DicPhrases.class
})
public class DicModules {
}
