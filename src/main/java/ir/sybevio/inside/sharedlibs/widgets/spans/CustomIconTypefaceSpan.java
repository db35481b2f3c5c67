package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.style.ReplacementSpan;

/**
 * Draws icon[iconStart, iconEnd) in the icon font in place of the covered text, at the text's size.
 */
public class CustomIconTypefaceSpan extends ReplacementSpan {
    /** The color value meaning "keep the text's color". */
    public static final int NO_COLOR = Integer.MAX_VALUE;
    private static final long ROTATION_MILLIS = 2000;

    private final Typeface typeface;
    private final String icon;
    private final int iconStart;
    private final int iconEnd;
    private final int color;
    private final boolean rotate;
    private final boolean baselineAligned;

    /**
     * @param rotate          the glyph turns with time (one turn in two seconds) as its view redraws
     * @param baselineAligned the glyph sits on the text's baseline; otherwise it is centred in the line
     */
    public CustomIconTypefaceSpan(Typeface typeface, String icon, int iconStart, int iconEnd, int color,
                                  boolean rotate, boolean baselineAligned) {
        this.typeface = typeface;
        this.icon = icon;
        this.iconStart = iconStart;
        this.iconEnd = iconEnd;
        this.color = color;
        this.rotate = rotate;
        this.baselineAligned = baselineAligned;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null)
            paint.getFontMetricsInt(fm);
        return Math.round(iconPaint(paint).measureText(icon, iconStart, iconEnd));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint p = iconPaint(paint);
        Rect bounds = new Rect();
        p.getTextBounds(icon, iconStart, iconEnd, bounds);
        float baseline = baselineAligned ? y : (top + bottom) / 2f - bounds.exactCenterY();
        canvas.save();
        if (rotate) {
            float angle = (SystemClock.uptimeMillis() % ROTATION_MILLIS) * 360f / ROTATION_MILLIS;
            canvas.rotate(angle, x + bounds.exactCenterX(), baseline + bounds.exactCenterY());
        }
        canvas.drawText(icon, iconStart, iconEnd, x, baseline, p);
        canvas.restore();
    }

    private Paint iconPaint(Paint paint) {
        Paint p = new Paint(paint);
        p.setTypeface(typeface);
        if (color != NO_COLOR)
            p.setColor(color);
        return p;
    }
}
