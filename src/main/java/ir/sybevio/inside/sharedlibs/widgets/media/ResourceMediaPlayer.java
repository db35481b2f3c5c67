/*
 * A delayed source: each getMediaPlayer call builds a new MediaPlayer, and the ResourceMedia sets
 * its data source. Because isDelayed is true, MediaButton asks for a player only on a click, and
 * again after each stop, and it does not consult autoPlay. A null range becomes
 * AudioRange.NO_RANGE.
 */
package ir.sybevio.inside.sharedlibs.widgets.media;

import android.media.MediaPlayer;
import android.support.annotation.NonNull;

import ir.sybevio.inside.sharedlibs.resources.ResourceMedia;

public class ResourceMediaPlayer implements MediaButton.MediaDataSource {
	private final boolean autoplay;
	@NonNull
	private final AudioRange range;
	private final ResourceMedia resourceMedia;

	public ResourceMediaPlayer(@NonNull final ResourceMedia resourceMedia, final AudioRange range) {
		this(resourceMedia, false, range);
	}

	public ResourceMediaPlayer(@NonNull final ResourceMedia resourceMedia, final boolean autoPlay, final AudioRange range) {
		this.resourceMedia = resourceMedia;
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
		// A new player on each call, since MediaButton releases the previous one before it loads
		// again.
		MediaPlayer mp = new MediaPlayer();
		this.resourceMedia.setMediaPlayerDataSource(mp);
		return mp;
	}

	@Override
	public boolean isDelayed() {
		return true;
	}
}
