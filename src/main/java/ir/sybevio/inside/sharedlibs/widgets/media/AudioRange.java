package ir.sybevio.inside.sharedlibs.widgets.media;

/**
 * The part of a track to play, in milliseconds; a null end means the track's own start or end.
 */
public class AudioRange {
    public static final AudioRange NO_RANGE = new AudioRange(null, null);

    public final Integer from;
    public final Integer to;

    public AudioRange(Integer from, Integer to) {
        this.from = from;
        this.to = to;
    }
}
