/*
 * Sets paragraph alignment on a range of text, based on the span's type.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanAlign extends Span {

    public SpanAlign(Type type, int start, int end) {
        super(type, start, end);
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        // Any type other than CENTER_ALIGN and OPPOSITE_ALIGN keeps the normal alignment.
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        switch (getType()) {
            case CENTER_ALIGN:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case OPPOSITE_ALIGN:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
        }

        // Exclusive-exclusive flags mean text inserted at either boundary is not covered by the
        // alignment.
        spannable.setSpan(new AlignmentSpan.Standard(alignment), getStart(), getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
