/*
 * A Realm model for one note, with an int ID as primary key and a text content. The public getters
 * and the setters that return this delegate to the realmGet$/realmSet$ accessors, which here
 * simply read and write the fields.
 */
package ir.sybevio.dolphinenglishdic.database.models;

import io.realm.NoteItemRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class NoteItem extends RealmObject implements NoteItemRealmProxyInterface {
    /**
     * As the Realm primary key, the ID must be unique among stored notes.
     */
    @PrimaryKey
    private int ID;
    private String content;

    public int getID() {
        return realmGet$ID();
    }

    public NoteItem setID(int ID) {
        realmSet$ID(ID);
        return this;
    }

    public String getContent() {
        return realmGet$content();
    }

    public NoteItem setContent(String content) {
        realmSet$content(content);
        return this;
    }

    @Override
    public int realmGet$ID() {
        return ID;
    }

    @Override
    public String realmGet$content() {
        return content;
    }

    @Override
    public void realmSet$ID(int ID) {
        this.ID = ID;
    }

    @Override
    public void realmSet$content(String content) {
        this.content = content;
    }
}
