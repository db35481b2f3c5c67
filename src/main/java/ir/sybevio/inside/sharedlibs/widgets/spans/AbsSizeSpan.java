/*
 * Reserves a horizontal gap in a line of text and, when enabled, draws a line along its bottom
 * instead of the covered characters. The width comes either from the widest of a set of target
 * strings or from a prefix of a fixed reference text whose length follows the size. getSize stores
 * that width in mWidth and draw reads it back, so draw relies on the layout calling getSize first.
 * The font metrics are left untouched, so line height does not change.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class AbsSizeSpan extends ReplacementSpan{
    protected  int size;
    private final static int  defaultSize = 10;
    /**
     * size selects how many leading characters are measured: size 10 measures the first 9, so size
     * must be at least 1 and size-1 must lie within this text.
     */
    private final static String measurementText = "OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO"; // Reference text; a prefix of it gives the width for a character count.
    protected  int mWidth;
    private String[] targets;
    protected boolean underline;
    /**
     * Underline is enabled by default.
     */
    public AbsSizeSpan(int size){
        this(size,true);

    }

    public AbsSizeSpan(int size, boolean underline){
        this.size = size;
        this.underline = underline;
        this.targets = null;
    }

    /**
     * Size falls back to defaultSize, which is used only if every target measures zero width.
     */
    public AbsSizeSpan(String[] targets, boolean underline){
        this.size = defaultSize;
        this.targets = targets;
        this.underline = underline;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {

        if(targets!=null && targets.length > 0) {
            // Width of the widest target string
            int max = 0;
            for(String target: targets){
                int realSize = (int) paint.measureText(target);
                if(realSize > max) {
                    max = realSize;
                }

            }
            // Reached when all targets measure zero, for example all empty strings; the width of
            // the first 9 reference characters is then used.
            if(max == 0){
                mWidth = (int) paint.measureText(measurementText, 0, defaultSize-1);
            } else {
                mWidth = max;
            }
        } else {
            // A size of 0 gives a negative end index, and a size beyond the reference text's
            // length plus one overruns it.
            mWidth = (int) paint.measureText(measurementText, 0, size-1);
        }

        return mWidth;
    }




    /**
     * Only the underline is painted; the characters under the span are never drawn here, so
     * subclasses must draw them if they are to show.
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

        if(underline) {
            // Draws along the bottom of the line from x across the width measured in the last
            // getSize call.
            canvas.drawLine(x, bottom, x + mWidth, bottom, paint);
        }

    }



}
