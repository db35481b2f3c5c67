/*
 * Holds an audio entry given either as a voice file name or as a dictionary word; fillVoiceName
 * turns a word into a file name by looking it up through DicWrapper.
 */
package ir.sybevio.models;

import ir.sybevio.database.DicItem;
import ir.sybevio.dolphinenglishdic.database.DicWrapper;
import ir.sybevio.inside.sharedlibs.$;

public class AudioItem {
    
    public String name;
    public String word;
    
    public AudioItem(String name) {
        this.name = name;
    }
    
    public AudioItem(String word, boolean whatever) {
        this.word = word;
    }
    
    public boolean isWord() {
        return $.notEmpty(word);
    }
    
    public boolean isVoiceFile() {
        return $.notEmpty(name);
    }
    
    public void fillVoiceName(DicWrapper database) {
        DicItem item = (DicItem) database.getByWord(word, null);
        if (item == null) return;
        String voice = item.getVoice();
        if ($.empty(voice)) return;
        int pos = voice.indexOf("|");
        // Keeps the text before the first "|", so "a.mp3|b.mp3" yields "a.mp3"; with no "|", or
        // one at index 0, the whole string is kept.
        name = pos > 0 ? voice.substring(0, pos) : voice;
    }
    
}
