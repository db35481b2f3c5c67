/*
 * Scales the text size of a range by the factor held in SpanSized.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;
import android.text.style.RelativeSizeSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanRelativeSize extends SpanSized {

    public SpanRelativeSize(int start, int end, float size) {
        super(Type.SIZE, start, end, size);
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        // The size is a multiplier of the current text size: 1.5f makes the text half again as
        // large and 0.5f halves it.
        spannable.setSpan(new RelativeSizeSpan(getSize()), getStart(), getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
