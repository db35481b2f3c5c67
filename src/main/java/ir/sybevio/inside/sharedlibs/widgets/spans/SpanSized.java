/*
 * Base for spans that carry a float size alongside the type and range kept by Span.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

public abstract class SpanSized extends Span {
    private float size;

    protected SpanSized(Type type, int start, int end, float size) {
        super(type, start, end);
        this.size = size;
    }

    public float getSize() {
        return size;
    }
}
