package ir.sybevio.inside.sharedlibs.widgets.media;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws a stop square with rounded corners, its side originalScale times the shorter side of the
 * canvas clip bounds, centered, then rotated and scaled about the center.
 */
public class MediaButtonStopDrawable extends Drawable implements PlayButtonDrawable {
    private final Paint paint;
    private final RectF square = new RectF();
    private final float originalScale;
    private float scale = 1f;
    private float rotation = 0f;

    public MediaButtonStopDrawable(int color, float originalScale) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.originalScale = originalScale;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = canvas.getClipBounds();
        float half = Math.min(bounds.width(), bounds.height()) * originalScale / 2f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.save();
        canvas.rotate(rotation, cx, cy);
        canvas.scale(scale, scale, cx, cy);
        square.set(cx - half, cy - half, cx + half, cy + half);
        // corners rounded like the play triangle's
        canvas.drawRoundRect(square, half / 5f, half / 5f, paint);
        canvas.restore();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // color filters are not supported
    }

    @Override
    public void setRotation(float degree) {
        this.rotation = degree;
    }

    @Override
    public void setScale(float factor) {
        this.scale = factor;
    }
}
