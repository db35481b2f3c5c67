/*
 * Plays one sound automatically. A constructor hands either a packed file region or a URL to a new
 * MediaPlayer and starts asynchronous preparation. onPrepared then starts playback, and
 * onCompletion or onError releases the player. The object registers itself as all three listeners,
 * so no method has to be called after construction.
 */
package ir.sybevio.dolphinenglishdic.database;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.resources.filepack.FilePack;

public class AutoMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private MediaPlayer mediaPlayer;

    public AutoMediaPlayer(FilePack.PackFileDescriptor fd){
        // With a null descriptor no player is created and nothing plays.
        if ( fd == null )
            return;
        mediaPlayer = createDefaultMediaPlayer();
        try {
            // Only the byte range given by offset and length is read, so a sound stored inside a
            // larger pack file plays on its own.
            mediaPlayer.setDataSource( fd.getFileDescriptor(), fd.getOffset(), fd.getLength());
            mediaPlayer.prepareAsync();
        } catch (Exception ex){
            ex.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
    }

    public AutoMediaPlayer(String url){
        // An empty or null URL leaves the player unset. A failure while setting the source
        // releases the player at once.
        if ( $.notEmpty(url) ){
            mediaPlayer = createDefaultMediaPlayer();
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                Log.v( getClass().getSimpleName(), "load url : " + url );
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
            } catch ( Exception ex ){
                ex.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private MediaPlayer createDefaultMediaPlayer(){
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        return mp;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.v( getClass().getSimpleName(), "prepared" );
        try {
            mediaPlayer.start();
        } catch ( IllegalStateException ex ){
            ex.printStackTrace();
            return;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        try {
            mediaPlayer.release();
        } catch ( Exception ex ){}
        // Cleared so the released player is no longer referenced.
        this.mediaPlayer = null;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        try {
            mediaPlayer.release();
        } catch ( Exception ex ){}
        this.mediaPlayer = null;
        // Returning false makes MediaPlayer also call onCompletion, which releases again inside
        // its own try block.
        return false;
    }
}
