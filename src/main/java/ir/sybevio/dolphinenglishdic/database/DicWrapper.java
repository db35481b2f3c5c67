/*
 * Runs word lookups through the Realm that DatabaseWrapper opens. For FARSI_TO_GERMAN, queries
 * target DicFaToDe by its persian field; for any other or a null dictionary they target DicItem by
 * its word field. getWordPart and getIDPart read the same two fields back from either type. Each
 * lookup opens its own Realm reference and returns null when none can be opened, but only the one
 * from getByWord is kept for close. Results are live Realm objects, valid only while their Realm
 * is open.
 */
package ir.sybevio.dolphinenglishdic.database;

import android.support.annotation.Nullable;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmResults;
import io.realm.Sort;

import ir.sybevio.database.DatabaseWrapper;
import ir.sybevio.database.DicFaToDe;
import ir.sybevio.database.DicItem;
import ir.sybevio.dolphinenglishdic.Dictionaries;
import ir.sybevio.inside.sharedlibs.Loge;

public class DicWrapper {
    private DatabaseWrapper database;
    // The Realm the last getByWord opened; close() closes it.
    private Realm realm;

    public DicWrapper(DatabaseWrapper database){
        this.database = database;
    }

    public RealmResults<DicItem> getListByWord(String word, @Nullable Dictionaries dict){
        Realm realm = database.getDatabaseRealm();
        if ( realm == null ){
            Loge.w(this, "Can't create realm");
            return null;
        }

        // Returns every DicItem whose word equals the given word ignoring case, so duplicate
        // entries come back together.
        return realm.where(DicItem.class).equalTo("word", word, Case.INSENSITIVE).findAll();
    }

    public RealmModel getByWord(String word, @Nullable Dictionaries dict){
        // Stored in the field as well, so close can release this Realm once the caller is done
        // with the returned object.
        Realm realm = this.realm = database.getDatabaseRealm();
        if ( realm == null ){
            Loge.w(this, "Can't create realm");
            return null;
        }
        RealmModel res;
        // A null dict falls to the DicItem branch. findFirst gives null when nothing matches.
        if ( dict == Dictionaries.FARSI_TO_GERMAN )
            res = realm.where(DicFaToDe.class).equalTo("persian", word, Case.INSENSITIVE).findFirst();
        else
            res = realm.where(DicItem.class).equalTo("word", word, Case.INSENSITIVE).findFirst();
        return res;
    }

    public RealmModel getByID(int id, @Nullable Dictionaries dict){
        Realm realm = database.getDatabaseRealm();
        if ( realm == null ){
            Loge.w(this, "Can't create realm");
            return null;
        }
        RealmModel res;
        if ( dict == Dictionaries.FARSI_TO_GERMAN )
            res = realm.where(DicFaToDe.class).equalTo("ID", id).findFirst();
        else
            res = realm.where(DicItem.class).equalTo("ID", id).findFirst();
        return res;
    }

    public RealmResults<? extends RealmModel> getAll(@Nullable Dictionaries dict){
        if ( database == null )
            return null;
        Realm realm = database.getDatabaseRealm();
        if ( realm == null )
            return null;

        RealmResults<? extends RealmModel> results;
        // The default list covers only entries starting with the fixed first letter of each table.
        // The match uses the default case-sensitive mode, and results are sorted ascending by the
        // same field.
        if ( Dictionaries.FARSI_TO_GERMAN == dict )
            results = realm.where(DicFaToDe.class).beginsWith("persian", "ا").findAll().sort("persian", Sort.ASCENDING);
        else
            results = realm.where(DicItem.class).beginsWith("word", "a").findAll().sort("word", Sort.ASCENDING);

        return results;
    }

    /**
     * With contains true the text may appear anywhere in the field; with false it must be a
     * prefix. Both modes ignore case and sort ascending. Example: "ap" with contains false finds
     * "apple" but not "map".
     */
    public RealmResults<? extends RealmModel> getSearched(String word, boolean contains, @Nullable Dictionaries dict){
        Realm realm = database.getDatabaseRealm();
        if ( realm == null )
            return null;

        if ( Dictionaries.FARSI_TO_GERMAN == dict ) {
            if (contains)
                return realm.where(DicFaToDe.class).contains("persian", word, Case.INSENSITIVE)
                        .findAll().sort("persian", Sort.ASCENDING);
            else
                return realm.where(DicFaToDe.class).beginsWith("persian", word, Case.INSENSITIVE)
                        .findAll().sort("persian", Sort.ASCENDING);
        } else {
            if (contains)
                return realm.where(DicItem.class).contains("word", word, Case.INSENSITIVE)
                        .findAll().sort("word", Sort.ASCENDING);
            else
                return realm.where(DicItem.class).beginsWith("word", word, Case.INSENSITIVE)
                        .findAll().sort("word", Sort.ASCENDING);
        }
    }

    /**
     * Closes only the Realm from the last getByWord; the Realms the other methods open stay open.
     */
    public void close(){
        if (realm != null)
            realm.close();
    }

    public Realm getRealm(){
        return database.getDatabaseRealm();
    }

    /**
     * A null Realm from getRealm makes the query throw NullPointerException, which is reported as
     * the word not existing.
     */
    public boolean isWordExist(String word) {
        try {
            return getRealm().where(DicItem.class).equalTo("word", word, Case.INSENSITIVE).findFirst() != null;
        } catch ( NullPointerException ex ){
            return false;
        }
    }

    public boolean isWordExist(Integer id){
        try {
            return getRealm().where(DicItem.class).equalTo("ID", id).findFirst() != null;
        } catch ( NullPointerException ex ){
            return false;
        }
    }

    /**
     * Any other type, including null, gives null here and 0 from getIDPart.
     */
    public String getWordPart(RealmModel item){
        if ( item instanceof DicFaToDe )
            return ((DicFaToDe) item).getPersian();
        else
        if ( item instanceof DicItem )
            return ((DicItem) item).getWord();
        return null;
    }

    public int getIDPart(RealmModel item){
        if ( item instanceof DicFaToDe )
            return ((DicFaToDe) item).getID();
        else
        if ( item instanceof DicItem )
            return ((DicItem) item).getID();
        return 0;
    }
}
