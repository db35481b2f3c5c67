/*
 * Realm model for one meaning and its example pairs. WordFragment also builds an unsaved instance
 * whose meaning is just the phrases label, to head the phrase examples in a Leitner entry.
 */
package ir.sybevio.database;

import io.realm.DicMeaningItemRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;

public class DicMeaningItem extends RealmObject implements DicMeaningItemRealmProxyInterface {
  private String meaning;
  /**
   * Example pairs that belong to this meaning, stored as a Realm list.
   */
  private RealmList<DicExample> examples;

  public String getMeaning() {
    return realmGet$meaning();
  }

  public void setMeaning(String meaning) {
    realmSet$meaning(meaning);
  }

  public RealmList<DicExample> getExamples() {
    return realmGet$examples();
  }

  public void setExamples(RealmList<DicExample> examples) {
    realmSet$examples(examples);
  }

  @Override
  public RealmList realmGet$examples() {
    return examples;
  }

  @Override
  public String realmGet$meaning() {
    return meaning;
  }

  @Override
  public void realmSet$examples(RealmList examples) {
    this.examples = examples;
  }

  @Override
  public void realmSet$meaning(String meaning) {
    this.meaning = meaning;
  }
}
