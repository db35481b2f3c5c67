/*
 * Sets bold, italic or both on a range of text, choosing the style from the span's type.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanTypefaceStyle extends Span {

    public SpanTypefaceStyle(Type type, int start, int end) {
        super(type, start, end);
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        // Any type other than BOLD, ITALIC or BOLD_ITALIC falls through to a normal style.
        int style = Typeface.NORMAL;

        switch (getType()) {
            case BOLD:
                style = Typeface.BOLD;
                break;
            case ITALIC:
                style = Typeface.ITALIC;
                break;
            case BOLD_ITALIC:
                style = Typeface.BOLD_ITALIC;
                break;
        }

        // StyleSpan combines this style with the paint's current typeface rather than replacing
        // the font.
        spannable.setSpan(new StyleSpan(style), getStart(), getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
