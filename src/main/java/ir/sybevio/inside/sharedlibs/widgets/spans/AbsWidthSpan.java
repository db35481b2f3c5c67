/*
 * Reserves a fixed pixel width in a line of text and draws nothing in it, so the covered
 * characters take up exactly that space and stay invisible.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class AbsWidthSpan extends ReplacementSpan{
    protected  int mWidth;

    /**
     * width is in pixels, returned unchanged as the span's size.
     */
    public AbsWidthSpan(int width){
        this.mWidth = width;

    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {

        return mWidth;

    }

    /**
     * Empty on purpose in effect: the reserved area is left blank.
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

    }

}
