/*
 * Reserves space without an underline, so the covered text disappears and leaves a blank gap.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

public class DroppableSpan extends AbsSizeSpan{
    public DroppableSpan(int size) {
        super(size, false);
    }

    public DroppableSpan(String[] targets) {
        super(targets, false);
    }
}
