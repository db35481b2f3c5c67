/*
 * Underlines the text of a range, always tagged with the UNDERLINE type.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;
import android.text.style.UnderlineSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanUnderline extends Span {

        public SpanUnderline(int start, int end) {
            super(Type.UNDERLINE, start, end);
        }

        @Override
        public void setSpan(Spannable spannable, TextViewEx textView) {
            // Exclusive-exclusive flags stop characters typed at either end from picking up the
            // underline.
            spannable.setSpan(new UnderlineSpan(), getStart(), getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
}
