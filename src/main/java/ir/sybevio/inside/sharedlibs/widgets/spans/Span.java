package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

/**
 * One style of a BBString node over [start, end) of the evaluated text; setSpan puts the matching
 * Android span on the text of a TextViewEx.
 */
public abstract class Span {

    public enum Type {
        BOLD, ITALIC, BOLD_ITALIC,
        NORMAL_ALIGN, CENTER_ALIGN, OPPOSITE_ALIGN,
        BACKGROUND, FOREGROUND, FIXED_WIDTH, ICON, LEAD, SIZE, STRIKE, UNDERLINE
    }

    private final Type type;
    private final int start;
    private final int end;

    protected Span(Type type, int start, int end) {
        this.type = type;
        this.start = start;
        this.end = end;
    }

    public Type getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public abstract void setSpan(Spannable spannable, TextViewEx textView);

    /**
     * The span BBString adds for a node without a fixed width. No span has another form, so it is
     * the span itself.
     */
    public Span alternate() {
        return this;
    }
}
