/*
 * Realm model for one phrase as a German and Persian pair. WordFragment shows it as a checkable
 * row and copies it into a DicExample.
 */
package ir.sybevio.database;

import io.realm.DicPhrasesRealmProxyInterface;
import io.realm.RealmObject;

public class DicPhrases extends RealmObject implements DicPhrasesRealmProxyInterface {
    private String persian;
    private String german;

    public String getPersian() {
        return realmGet$persian();
    }

    /**
     * Both setters return this, so calls can be chained: new
     * DicPhrases().setGerman(g).setPersian(p).
     */
    public DicPhrases setPersian(String persian) {
        realmSet$persian(persian);
        return this;
    }

    public String getGerman() {
        return realmGet$german();
    }

    public DicPhrases setGerman(String german) {
        realmSet$german(german);
        return this;
    }

    @Override
    public String realmGet$german() {
        return german;
    }

    @Override
    public String realmGet$persian() {
        return persian;
    }

    @Override
    public void realmSet$german(String german) {
        this.german = german;
    }

    @Override
    public void realmSet$persian(String persian) {
        this.persian = persian;
    }
}
