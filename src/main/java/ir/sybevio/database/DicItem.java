/*
 * Realm model for one dictionary entry, keyed by an integer ID and indexed by word. It holds
 * meanings with their examples, related words, phrases, a pipe-separated voice list, a compressed
 * German meaning, and flags. WordFragment reads the voice, the phrases and the compressed meaning
 * from it. Getters and setters go through the Realm proxy interface methods, which here read and
 * write the plain fields.
 */
package ir.sybevio.database;

import io.realm.DicItemRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import ir.sybevio.dolphinenglishdic.database.models.DicString;
import ir.sybevio.inside.sharedlibs.CompressText;

import java.io.IOException;

public class DicItem extends RealmObject implements DicItemRealmProxyInterface {
  @PrimaryKey
  private int ID;
  @Index
  private String word;
  /**
   * Raw metadata text, possibly spanning several lines. getMetas returns a one-line form of it.
   */
  private String meta;
  private RealmList<DicMeaningItem> meanings;
  /**
   * Voice names separated by '|', which WordFragment.getAudios splits into audio items.
   */
  private String voice;
  private RealmList<DicString> related;
  /**
   * Phrase pairs shown in WordFragment as a separate checkable block under the phrases header.
   */
  private RealmList<DicPhrases> phrases;
  /**
   * Compressed German meaning bytes, turned back into text by CompressText.decompress.
   */
  private byte[] deMeaning;
  private boolean premium;
  /**
   * Both flags are indexed so queries can filter entries by them cheaply.
   */
  @Index
  private boolean persian;
  @Index
  private boolean german;

  public int getID() {
    return realmGet$ID();
  }

  public void setID(int ID) {
    realmSet$ID(ID);
  }

  public String getWord() {
    return realmGet$word();
  }

  public void setWord(String word) {
    realmSet$word(word);
  }

  public String getMeta() {
    return realmGet$meta();
  }

  /**
   * Trimming comes before the replacement, so surrounding newlines do not turn into stray commas:
   * " a\nb\n" gives "a,b". Only "\n" is replaced, so "a\r\nb" becomes "a\r,b". A null meta gives
   * null.
   */
  public String getMetas() {
    String meta = getMeta();
    if (meta == null) return null;
    return meta.trim().replace("\n", ",");
  }

  public void setMeta(String meta) {
    realmSet$meta(meta);
  }

  public RealmList<DicMeaningItem> getMeanings() {
    return realmGet$meanings();
  }

  public void setMeanings(RealmList<DicMeaningItem> meanings) {
    realmSet$meanings(meanings);
  }

  public String getVoice() {
    return realmGet$voice();
  }

  public void setVoice(String voice) {
    realmSet$voice(voice);
  }

  public RealmList<DicString> getRelated() {
    return realmGet$related();
  }

  public void setRelated(RealmList<DicString> related) {
    realmSet$related(related);
  }

  public RealmList<DicPhrases> getPhrases() {
    return realmGet$phrases();
  }

  public void setPhrases(RealmList<DicPhrases> phrases) {
    realmSet$phrases(phrases);
  }

  public byte[] getDeMeaning() {
    return realmGet$deMeaning();
  }

  /**
   * Returns null when decompression throws IOException, after printing the stack trace. Any other
   * exception propagates to the caller.
   */
  public String getDeMeaningText() {
    try {
      return CompressText.decompress(getDeMeaning());
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  public void setDeMeaning(byte[] deMeaning) {
    realmSet$deMeaning(deMeaning);
  }

  public boolean isPremium() {
    return realmGet$premium();
  }

  public void setPremium(boolean premium) {
    realmSet$premium(premium);
  }

  public boolean isPersian() {
    return realmGet$persian();
  }

  public void setPersian(boolean persian) {
    realmSet$persian(persian);
  }

  public boolean isGerman() {
    return realmGet$german();
  }

  public void setGerman(boolean german) {
    realmSet$german(german);
  }

  @Override
  public int realmGet$ID() {
    return ID;
  }

  @Override
  public byte[] realmGet$deMeaning() {
    return deMeaning;
  }

  @Override
  public boolean realmGet$german() {
    return german;
  }

  @Override
  public RealmList realmGet$meanings() {
    return meanings;
  }

  @Override
  public String realmGet$meta() {
    return meta;
  }

  @Override
  public boolean realmGet$persian() {
    return persian;
  }

  @Override
  public RealmList realmGet$phrases() {
    return phrases;
  }

  @Override
  public boolean realmGet$premium() {
    return premium;
  }

  @Override
  public RealmList realmGet$related() {
    return related;
  }

  @Override
  public String realmGet$voice() {
    return voice;
  }

  @Override
  public String realmGet$word() {
    return word;
  }

  @Override
  public void realmSet$ID(int ID) {
    this.ID = ID;
  }

  @Override
  public void realmSet$deMeaning(byte[] deMeaning) {
    this.deMeaning = deMeaning;
  }

  @Override
  public void realmSet$german(boolean german) {
    this.german = german;
  }

  @Override
  public void realmSet$meanings(RealmList meanings) {
    this.meanings = meanings;
  }

  @Override
  public void realmSet$meta(String meta) {
    this.meta = meta;
  }

  @Override
  public void realmSet$persian(boolean persian) {
    this.persian = persian;
  }

  @Override
  public void realmSet$phrases(RealmList phrases) {
    this.phrases = phrases;
  }

  @Override
  public void realmSet$premium(boolean premium) {
    this.premium = premium;
  }

  @Override
  public void realmSet$related(RealmList related) {
    this.related = related;
  }

  @Override
  public void realmSet$voice(String voice) {
    this.voice = voice;
  }

  @Override
  public void realmSet$word(String word) {
    this.word = word;
  }
}
