/*
 * Realm model for a Persian-to-German entry: one Persian headword with its list of German
 * renderings as DicString objects. Getters and setters go through the Realm proxy interface
 * methods, which here touch the plain fields.
 */
package ir.sybevio.database;

import io.realm.DicFaToDeRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import ir.sybevio.dolphinenglishdic.database.models.DicString;

public class DicFaToDe extends RealmObject implements DicFaToDeRealmProxyInterface {
  /**
   * Primary key, so each ID names at most one entry.
   */
  @PrimaryKey
  private int ID;
  /**
   * Indexed to speed up queries that match on the Persian text.
   */
  @Index
  private String persian;
  private RealmList<DicString> germans;

  public int getID() {
    return realmGet$ID();
  }

  public void setID(int ID) {
    realmSet$ID(ID);
  }

  public String getPersian() {
    return realmGet$persian();
  }

  public void setPersian(String persian) {
    realmSet$persian(persian);
  }

  public RealmList<DicString> getGermans() {
    return realmGet$germans();
  }

  public void setGermans(RealmList<DicString> germans) {
    realmSet$germans(germans);
  }

  @Override
  public int realmGet$ID() {
    return ID;
  }

  @Override
  public RealmList realmGet$germans() {
    return germans;
  }

  @Override
  public String realmGet$persian() {
    return persian;
  }

  @Override
  public void realmSet$ID(int ID) {
    this.ID = ID;
  }

  @Override
  public void realmSet$germans(RealmList germans) {
    this.germans = germans;
  }

  @Override
  public void realmSet$persian(String persian) {
    this.persian = persian;
  }
}
