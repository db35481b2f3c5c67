/*
 * Draws a line through the text of a range.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanStrike extends Span {

    public SpanStrike(int start, int end) {
        super(Type.STRIKE, start, end);
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        // A new StrikethroughSpan is created per call, so the same object is never shared between
        // Spannables.
        spannable.setSpan(new StrikethroughSpan(), getStart(), getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
