/*
 * Stand-in for StepperIndicator: a row of numbered step circles joined by a line; steps before the
 * current one are filled, the current one is filled and ringed, later ones are outlined. Steps are
 * numbered from 1 as ActivationActivity gives them; 4 steps until setStepCount. Written for this
 * project; not the real library.
 */
package com.badoualy.stepperindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StepperIndicator extends View {
    private static final int DONE_COLOR = Color.parseColor("#4db5ab");
    private static final int TODO_COLOR = Color.LTGRAY;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int stepCount = 4;
    private int currentStep = 0;

    public StepperIndicator(Context context) {
        this(context, null);
    }

    public StepperIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * density);
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
        invalidate();
    }

    public void setCurrentStep(int currentStep) {
        // The new step is drawn at once with no animation; the library animates the change by
        // default.
        this.currentStep = currentStep;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize(Math.round(40 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (stepCount < 1)
            return;
        float left = getPaddingLeft();
        float slot = (getWidth() - left - getPaddingRight()) / (float) stepCount;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = Math.min(slot / 2f, 12 * density);
        paint.setStrokeWidth(2 * density);
        for (int step = 1; step <= stepCount; step++) {
            float cx = left + slot * (step - 0.5f);
            if (step < stepCount) {
                paint.setColor(step < currentStep ? DONE_COLOR : TODO_COLOR);
                canvas.drawLine(cx + radius, cy, cx + slot - radius, cy, paint);
            }
            boolean reached = step <= currentStep;
            paint.setColor(reached ? DONE_COLOR : TODO_COLOR);
            paint.setStyle(reached ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(cx, cy, radius, paint);
            if (step == currentStep) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(cx, cy, radius + 3 * density, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(reached ? Color.WHITE : TODO_COLOR);
            canvas.drawText(String.valueOf(step), cx, cy - (paint.descent() + paint.ascent()) / 2f, paint);
        }
    }
}
