package ir.sybevio.inside.sharedlibs.widgets.media;

import android.graphics.Canvas;

/**
 * An icon MediaButton draws in its middle and turns, fades and scales while switching state.
 */
public interface PlayButtonDrawable {
    void draw(Canvas canvas);

    void setAlpha(int alpha);

    /** degrees, about the center */
    void setRotation(float degree);

    /** 1 is the fitted size, about the center */
    void setScale(float factor);
}
