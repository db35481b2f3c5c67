/*
 * Stand-in for MaterialIntroView: dims the activity except a circle around the target view and
 * shows the info text beside it, once per usage id (shown ids are kept in SharedPreferences); a
 * tap anywhere closes it. Written for this project; not the real library.
 */
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

public class MaterialIntroView extends FrameLayout {
    private static final String PREFERENCES = "material_intro_preferences";

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();
    private final TextView infoView;
    private final int[] location = new int[2];
    private View target;
    private String usageId;
    private boolean performClick;
    private boolean fade;
    private int delayMillis;
    private float cx, cy, radius;

    MaterialIntroView(Context context) {
        super(context);
        setWillNotDraw(false);
        dimPaint.setColor(0xb0000000);
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        infoView = new TextView(context);
        infoView.setTextColor(Color.WHITE);
        infoView.setGravity(Gravity.CENTER);
        addView(infoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Focus.MINIMUM and FocusGravity.CENTER: a circle at the target's middle just around its
        // shorter side. The text goes below the circle in the upper half, above it in the lower.
        target.getLocationInWindow(location);
        cx = location[0] + target.getWidth() / 2f;
        cy = location[1] + target.getHeight() / 2f;
        getLocationInWindow(location);
        cx -= location[0];
        cy -= location[1];
        radius = Math.min(target.getWidth(), target.getHeight()) / 2f * 1.2f;
        infoView.setTranslationY(cy < getHeight() / 2f ? cy + radius : cy - radius - infoView.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        dimPath.reset();
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        dimPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.drawPath(dimPath, dimPaint);
    }

    private void dismiss() {
        if (performClick)
            target.performClick();
        if (fade)
            animate().alpha(0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    removeFromParent();
                }
            });
        else
            removeFromParent();
    }

    private void removeFromParent() {
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialIntroView view;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new MaterialIntroView(activity);
        }

        /** Only FocusGravity.CENTER exists here. */
        public Builder setFocusGravity(FocusGravity gravity) {
            // The gravity argument is ignored, so the circle always sits at the target's middle;
            // the library places the circle by the given gravity.
            return this;
        }

        /** Only Focus.MINIMUM exists here. */
        public Builder setFocusType(Focus focus) {
            // The focus type argument is ignored, so the circle always fits the target's shorter
            // side; the library sizes the circle by the given type.
            return this;
        }

        public Builder setDelayMillis(int delayMillis) {
            view.delayMillis = delayMillis;
            return this;
        }

        public Builder enableFadeAnimation(boolean fade) {
            view.fade = fade;
            return this;
        }

        /** Whether closing the intro also clicks the target. */
        public Builder performClick(boolean performClick) {
            view.performClick = performClick;
            return this;
        }

        public Builder setInfoText(CharSequence text) {
            view.infoView.setText(text);
            return this;
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setUsageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        /**
         * Adds the intro over the activity after the delay, unless its usage id was shown before.
         */
        public MaterialIntroView show() {
            final SharedPreferences shown = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            if (view.target == null || (view.usageId != null && shown.getBoolean(view.usageId, false)))
                return view;
            if (view.usageId != null)
                shown.edit().putBoolean(view.usageId, true).apply();
            final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing())
                        return;
                    if (view.fade) {
                        view.setAlpha(0f);
                        view.animate().alpha(1f);
                    }
                    decor.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
            }, view.delayMillis);
            return view;
        }
    }
}
