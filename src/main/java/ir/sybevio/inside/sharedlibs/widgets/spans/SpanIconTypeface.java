/*
 * Draws an icon glyph from a given typeface over a range of text, with an optional color, by
 * wrapping it in a CustomIconTypefaceSpan.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.graphics.Typeface;
import android.text.Spannable;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanIconTypeface extends Span {

    private String iconChar = null;
    private Typeface typeface;
    /**
     * Boxed so null can stand for no color.
     */
    private Integer color;

    public SpanIconTypeface(int start,int end, String iconChar,Typeface typeface, Integer color){
        super(Type.ICON, start, end);
        this.iconChar = iconChar;
        this.typeface = typeface;
        this.color = color;
    }


    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        CustomIconTypefaceSpan typefaceSpan;
        // Without a color, NO_COLOR is passed instead
        if (color == null) {
            typefaceSpan = new CustomIconTypefaceSpan(typeface,
                    iconChar, 0,
                    1, CustomIconTypefaceSpan.NO_COLOR, false, true);
        } else {
            typefaceSpan = new CustomIconTypefaceSpan(typeface,
                    iconChar, 0,
                    1,  color, false, true);
        }

        spannable.setSpan(typefaceSpan,
                getStart()  ,
                getEnd(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }
}
