/*
 * Base for spans that carry a single color int alongside the type and range kept by Span.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

public abstract class SpanColorful extends Span {
    private int color;


    protected SpanColorful(Type type, int start, int end, int color) {
        super(type, start, end);
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
