package ir.sybevio.dolphinenglishdic.database.models;

import io.realm.annotations.RealmModule;

/**
 * Schema of the notes Realm: the notes only.
 */
@RealmModule(classes = {NoteItem.class})
public class NoteModules {
}
