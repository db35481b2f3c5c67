/*
 * Plays or streams dictionary sounds stored as .aac entries under sound/ in the audio file pack.
 * Word items first get their voice name filled in through the DicWrapper, while voice-file items
 * are played by the name they already carry. Playback creates an AutoMediaPlayer from the pack's
 * file descriptor, and getSoundFile returns a stream of the same entry instead.
 */
package ir.sybevio;

import android.support.annotation.NonNull;
import android.util.Log;

import ir.sybevio.dolphinenglishdic.database.AutoMediaPlayer;
import ir.sybevio.dolphinenglishdic.database.DicWrapper;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.resources.filepack.FilePack;
import ir.sybevio.models.AudioItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays dictionary sounds stored in the audio file pack.
 */
public class DicSound {
    protected static final String AUDIO_POSTFIX = ".aac";
    protected static final String AUDIO_PREFIX = "sound/";

    private DicWrapper dicWrapper;
    AutoMediaPlayer media;
    private FilePack filePack;

    /**
     * Leaves dicWrapper and filePack unset; only the public constructor opens the pack.
     */
    protected DicSound() {
    }

    public DicSound(DicWrapper dicWrapper) throws FileNotFoundException {
        this.dicWrapper = dicWrapper;
        // Opens the pack named by Current.AUDIO_FILE and may throw FileNotFoundException.
        filePack = new FilePack("", Current.AUDIO_FILE);
    }

    /**
     * A null item, or one that is neither a word nor a voice file, is ignored.
     */
    public void playSound(AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.isWord()) {
                // fillVoiceName must run before playback, because for words it sets the name that
                // is used as the lookup key.
                audioItem.fillVoiceName(dicWrapper);
                playSoundFile(audioItem.name);
            } else if (audioItem.isVoiceFile()) {
                playSoundFile(audioItem.name);
            }
        }
    }

    public void playSoundFile(String soundName) {
        if ($.notEmpty(soundName))
            try {
                Log.v("DicSound", soundName);
                // Example: the sound name "hallo" is looked up as "sound/hallo.aac".
                FilePack.PackFileDescriptor file = filePack.getFile(AUDIO_PREFIX + soundName + AUDIO_POSTFIX);
                // Each call builds a new player and overwrites media, so only the latest player
                // stays referenced.
                this.media = new AutoMediaPlayer(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * Returns null when the name is empty or the pack lookup throws an IOException.
     */
    public InputStream getSoundFile(@NonNull String soundName) {
        if ($.notEmpty(soundName)) {
            try {
                Log.v("DicSound", soundName);
                return filePack.getFilePackedStream(AUDIO_PREFIX + soundName + AUDIO_POSTFIX);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
