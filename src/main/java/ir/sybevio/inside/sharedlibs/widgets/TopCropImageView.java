/*
 * Keeps the image view in MATRIX scale mode and rebuilds a pure scale matrix on every setFrame and
 * onLayout, choosing a single factor large enough that the drawable covers the padded content area
 * along both axes.
 */
package ir.sybevio.inside.sharedlibs.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that scales its image to fill the view and crops it from the top-left corner,
 * so the top of the image is always shown.
 */
public class TopCropImageView extends ImageView {

    public TopCropImageView(Context context) {
        super(context);
        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    @TargetApi(21)
    public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * Recomputed after layout so the matrix matches the final size.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //make sure image is cropped from the top
        recomputeImgMatrix();
    }

    /**
     * Also recomputed before the frame is changed.
     */
    @Override protected boolean setFrame(int l, int t, int r, int b) {
        //make sure image is cropped from the top
        recomputeImgMatrix();

        return super.setFrame(l, t, r, b);
    }

    private void init() {
        // MATRIX mode is what makes the view draw with the matrix set by recomputeImgMatrix.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    private void recomputeImgMatrix() {

        final Drawable d = getDrawable();

        // No drawable means there is nothing to scale and the matrix is left as it is.
        if (d == null) {
            return;
        }

        final Matrix matrix = getImageMatrix();

        final float scaleFactor;

        final int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int vheight = getHeight() - getPaddingTop() - getPaddingBottom();
        final int dwidth = d.getIntrinsicWidth();
        final int dheight = d.getIntrinsicHeight();

        // Cross-multiplication compares aspect ratios without dividing. A 400x200 drawable in a
        // 100x100 area gives 40000 > 20000, so the scale is 100/200 = 0.5, the image is 200x100
        // and its right half is cut; a 50x200 drawable gives 5000, which is not greater than
        // 20000, so the scale is 100/50 = 2 and the image's lower part is cut.
        if (dwidth * vheight > vwidth * dheight) {
            scaleFactor = (float) vheight / (float) dheight;

        } else {
            scaleFactor = (float) vwidth / (float) dwidth;
        }

        // setScale replaces the whole matrix with a scale and no translation, so the image stays
        // anchored at its top-left corner.
        matrix.setScale(scaleFactor, scaleFactor);

        setImageMatrix(matrix);
    }
}
