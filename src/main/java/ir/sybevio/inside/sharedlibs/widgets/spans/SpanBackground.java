/*
 * Gives a text range a background color held by SpanColorful, always tagged with the BACKGROUND
 * type.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;
import android.text.style.BackgroundColorSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanBackground extends SpanColorful {

    public SpanBackground(int start, int end, int color) {
        super(Type.BACKGROUND, start, end, color);
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        // The color is an ARGB int passed straight to the platform span.
        spannable.setSpan(new BackgroundColorSpan(getColor()), getStart(), getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
