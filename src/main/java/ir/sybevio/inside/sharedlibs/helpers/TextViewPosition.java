/*
 * Converts between view coordinates and character offsets in a TextView's layout.
 * getOffsetForPosition clamps a point into the text area, adds scroll, then asks the layout for
 * the line and the offset within it. getRectForText goes the other way and returns a rectangle
 * around a character range. Both return -1 or null when the view has no layout yet.
 */
package ir.sybevio.inside.sharedlibs.helpers;

import android.graphics.Rect;
import android.text.Layout;
import android.widget.TextView;

public class TextViewPosition {

    TextView textView;

    public TextViewPosition(TextView textView) {
        this.textView = textView;
    }

    int getLineAtCoordinate(float y) {
        // Example: with top and bottom padding of 10 and height 100, y = 5 clamps to 0 and y = 200
        // clamps to 89, before scrollY is added. There is no layout check here, so callers must
        // ensure a layout exists.
        y -= textView.getTotalPaddingTop();
        // Clamp the y so that y range is within the text object
        y = Math.max(0, y);
        y = Math.min(textView.getHeight() - textView.getTotalPaddingBottom() - 1, y);
        y += textView.getScrollY();
        return textView.getLayout().getLineForVertical((int) y);

    }

    public int getOffsetForPosition(float x, float y) {
        if (textView.getLayout() == null) {
            return -1;
        }
        final int line = getLineAtCoordinate(y);
        return getOffsetAtCoordinate(line, x);
    }

    private int getOffsetAtCoordinate(int line, float x) {
        x = convertToLocalHorizontalCoordinate(x);
        return textView.getLayout().getOffsetForHorizontal(line, x);
    }

    float convertToLocalHorizontalCoordinate(float x) {
        x -= textView.getTotalPaddingLeft();
        // Clamp the x so that x range is within the text object
        x = Math.max(0, x);
        x = Math.min(textView.getWidth() - textView.getTotalPaddingRight() - 1, x);
        x += textView.getScrollX();
        return x;
    }

    public Rect getRectForText(int from, int to) {
        final Rect ret = new Rect();
        final Layout layout = textView.getLayout();
        if (layout == null) {
            return null;
        }
        final double xFrom = layout.getPrimaryHorizontal(from);
        final double xTo = layout.getPrimaryHorizontal(to);
        final int line = layout.getLineForOffset(from);
        // The vertical bounds come only from the line containing from, so a range spanning several
        // lines gets that line's height. The width is the horizontal distance between the two
        // offsets.
        layout.getLineBounds(line, ret);
        final int[] location = {0, 0};
        textView.getLocationOnScreen(location);
        final double yOffset = textView.getScrollY() + textView.getCompoundPaddingTop();
        ret.top += yOffset;
        ret.bottom += yOffset;
        final double xOffset = textView.getCompoundPaddingLeft() + xFrom - textView.getScrollX();
        ret.left += xOffset;
        ret.right = (int) (ret.left + xTo - xFrom);
        return ret;
    }

}
