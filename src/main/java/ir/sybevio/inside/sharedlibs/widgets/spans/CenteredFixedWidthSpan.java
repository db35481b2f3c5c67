/*
 * Reserves a width sized by a character count, underlines it by default, and draws the covered
 * text centred in that width.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.graphics.Canvas;
import android.graphics.Paint;

public class CenteredFixedWidthSpan extends AbsSizeSpan {

    public CenteredFixedWidthSpan(int size) {
        super(size);
    }

    public CenteredFixedWidthSpan(int size, boolean underline) {
        super(size, underline);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);
        // Text wider than mWidth gets a negative offset and spills past the left edge of the
        // reserved area.
        float textWidth = paint.measureText(text, start, end);
        // mWidth / 2 is integer division, so mWidth 101 gives 50; with mWidth 100 and text 40
        // wide, textX is x + 30.
        float textX = x + mWidth / 2 - textWidth / 2;
        canvas.drawText(text, start, end, textX, y, paint);
    }
}
