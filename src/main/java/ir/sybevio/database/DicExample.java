/*
 * Realm model for one example pair: example holds the main text and example_fa the Persian text,
 * as WordFragment fills them from a phrase. Getters and setters go through the realmGet$/realmSet$
 * methods of the Realm proxy interface, which on this class read and write the plain fields.
 */
package ir.sybevio.database;

import io.realm.DicExampleRealmProxyInterface;
import io.realm.RealmObject;

public class DicExample extends RealmObject implements DicExampleRealmProxyInterface {
  private String example;
  private String example_fa;

  public String getExample() {
    return realmGet$example();
  }

  public void setExample(String example) {
    realmSet$example(example);
  }

  public String getExample_fa() {
    return realmGet$example_fa();
  }

  public void setExample_fa(String example_fa) {
    realmSet$example_fa(example_fa);
  }

  @Override
  public String realmGet$example() {
    return example;
  }

  @Override
  public String realmGet$example_fa() {
    return example_fa;
  }

  @Override
  public void realmSet$example(String example) {
    this.example = example;
  }

  @Override
  public void realmSet$example_fa(String example_fa) {
    this.example_fa = example_fa;
  }
}
