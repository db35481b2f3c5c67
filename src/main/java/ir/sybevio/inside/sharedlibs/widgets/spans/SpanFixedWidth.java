/*
 * Gives a text range a reserved width with the text centred and underlined, built on
 * CenteredFixedWidthSpan.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanFixedWidth extends Span {

    /**
     * Used as a character count for the reference text, not as pixels.
     */
    int width;

    public SpanFixedWidth(int start, int end, int width) {
        super(Type.FIXED_WIDTH, start, end);
        this.width = width;
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        // A new span object is created on every call, so each Spannable gets its own measured
        // width.
        CenteredFixedWidthSpan centeredFixedWidthSpan = new CenteredFixedWidthSpan(width, true);
        spannable.setSpan(centeredFixedWidthSpan,
                getStart() ,
                getEnd(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
