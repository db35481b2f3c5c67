/*
 * Draws a rounded play triangle from a fixed path in a square view box, scaled to fit the canvas
 * clip bounds at originalScale and centered in the spare space. MediaButton sets rotation, scale
 * and alpha on it during transitions and draws it into its cached canvas. Rotation and scale turn
 * about the icon's center through a matrix concatenated onto the canvas, inside a save and restore
 * pair. The path is rebuilt only when the fit factor changes.
 */
package ir.sybevio.inside.sharedlibs.widgets.media;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MediaButtonPlayDrawable extends Drawable implements PlayButtonDrawable {
	/** (0, 0, width, height) */
	private static final float[] VIEW_BOX = {0f, 0f, 163.861f, 163.861f};
	private Matrix matrix = new Matrix();
	private Path path;
	/**
	 * A value no real factor matches; together with the null path, it makes the first draw build
	 * the path.
	 */
	private float lastFactorScale = -9999f;
	private Paint paint;
	/**
	 * Fraction of the fitted size the icon fills; MediaButton passes 0.4.
	 */
	private float originalScale;
	private float scale;
	private float rotation;

	public MediaButtonPlayDrawable(int color, float originalScale) {
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.originalScale = originalScale;
		this.scale = 1f;
		this.rotation = 0f;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas) {
		final float viewBoxWidth = VIEW_BOX[2];
		final float viewBoxHeight = VIEW_BOX[3];
		canvas.save();
		// The size comes from the canvas clip, not from getBounds, so the icon fits whatever area
		// the canvas covers.
		Rect bounds;
		try {
			bounds = canvas.getClipBounds();
		} catch(Exception ex) {
			ex.printStackTrace();
			return;
		}
		final float boundsRatio = (float) bounds.width() / (float) bounds.height();
		final float viewBoxRatio = viewBoxWidth / viewBoxHeight;
		// Fits by the limiting side: for 200 x 100 bounds the ratio 2 exceeds 1, so the factor is
		// 100 / 163.861 * 0.4, about 0.244, which gives a 40 x 40 icon and 160 x 60 of spare
		// space.
		final float factorScale = (boundsRatio > viewBoxRatio ? bounds.height() / viewBoxHeight : bounds.width() / viewBoxWidth) * originalScale;
		final int calculatedHeight = Math.round(viewBoxHeight * factorScale);
		final int calculatedWidth = Math.round(viewBoxWidth * factorScale);
		final int spareWidth = bounds.width() - calculatedWidth;
		final int spareHeight = bounds.height() - calculatedHeight;
		matrix.reset();
		if(rotation != 0) {
			// The pivot calculatedWidth/2 + spareWidth/2 is roughly the center of the bounds, because
			// the spare space is split evenly.
			matrix.postRotate(rotation, calculatedWidth / 2 + spareWidth / 2, calculatedHeight / 2 + spareHeight / 2);
		}
		if(scale != 1f) {
			matrix.postScale(scale, scale, calculatedWidth / 2 + spareWidth / 2, calculatedHeight / 2 + spareHeight / 2);
		}
		// Applied on top of the canvas matrix, so a translated canvas keeps its offset. The save and
		// restore around draw put the previous one back.
		canvas.concat(matrix);
		final float deltaXDrawable = (float) (int) (spareWidth * 1.1) / 2f; // 1.1 for corrections
		final float deltaYDrawable = (float) (int) (spareHeight * 0.98) / 2f; // 0.98 for corrections
		canvas.translate(Math.round(deltaXDrawable), Math.round(deltaYDrawable));
		canvas.clipRect(0, 0, calculatedWidth, calculatedHeight);
		canvas.translate(-Math.round(VIEW_BOX[0] * factorScale), -Math.round(VIEW_BOX[1] * factorScale));
		// A cached path is reused while the factor stays the same.
		if(path == null || factorScale != lastFactorScale) {
			if(path == null) {
				path = new Path();
			}
			path.reset();
			// Path coordinates are in view box units, multiplied by factorScale.
			path.moveTo(34.857f * factorScale, 3.613f * factorScale);
			path.cubicTo(
				20.084f * factorScale,
				-4.861f * factorScale,
				8.107f * factorScale,
				2.081f * factorScale,
				8.107f * factorScale,
				19.106f * factorScale);
			path.rLineTo(0, 125.637f * factorScale);
			path.rCubicTo(0 * factorScale, 17.042f * factorScale, 11.977f * factorScale, 23.975f * factorScale, 26.75f * factorScale, 15.509f * factorScale);
			path.lineTo(144.670f * factorScale, 97.275f * factorScale);
			path.rCubicTo(14.778f * factorScale, -8.477f * factorScale, 14.778f * factorScale, -22.211f * factorScale, 0 * factorScale, -30.686f * factorScale);
			path.lineTo(34.857f * factorScale, 3.613f * factorScale);
			path.close();
			path.moveTo(34.857f * factorScale, 3.613f * factorScale);
			lastFactorScale = factorScale;
		}
		canvas.drawPath(path, paint);
		canvas.restore();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha is set on the paint, so it applies to the whole path.
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// color filters are not supported
	}

	@Override
	public void setRotation(float degree) {
		this.rotation = degree;
	}

	@Override
	public void setScale(float factor) {
		this.scale = factor;
	}

	@Override
	public int getMinimumHeight() {
		return 10;
	}

	@Override
	public int getMinimumWidth() {
		return 10;
	}
}
