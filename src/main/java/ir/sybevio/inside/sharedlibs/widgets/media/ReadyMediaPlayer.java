/*
 * Wraps an existing MediaPlayer as a non-delayed source, so MediaButton.with prepares it at once
 * and plays it when autoPlay is set. getMediaPlayer returns the same instance on each call, and a
 * null range becomes AudioRange.NO_RANGE. The two-argument constructor sets autoPlay to false.
 */
package ir.sybevio.inside.sharedlibs.widgets.media;

import android.media.MediaPlayer;
import android.support.annotation.NonNull;

public class ReadyMediaPlayer implements MediaButton.MediaDataSource {
	private final boolean autoplay;
	@NonNull
	private final AudioRange range;
	private final MediaPlayer mediaPlayer;

	public ReadyMediaPlayer(final MediaPlayer mediaPlayer, final AudioRange range) {
		this(mediaPlayer, false, range);
	}

	public ReadyMediaPlayer(final MediaPlayer mediaPlayer, final boolean autoPlay, final AudioRange range) {
		this.mediaPlayer = mediaPlayer;
		this.autoplay = autoPlay;
		this.range = range != null ? range : AudioRange.NO_RANGE;
	}

	@Override
	public boolean isAutoPlay() {
		return this.autoplay;
	}

	@Override
	public AudioRange getAudioRange() {
		return this.range;
	}

	@Override
	public MediaPlayer getMediaPlayer() {
		return this.mediaPlayer;
	}

	@Override
	public boolean isDelayed() {
		return false;
	}
}
