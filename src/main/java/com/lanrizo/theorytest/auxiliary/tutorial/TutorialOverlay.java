package com.lanrizo.theorytest.auxiliary.tutorial;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * One step of the in-app tutorial: a view laid over the activity content that dims everything
 * except its target and shows an inflated layout with a title (R.id.fscv_title) and a skip button.
 * A tap dismisses it unless it is not dismissable; a touch listener set on it takes over all taps.
 * Unless disabled, the cut-out around the target pulses to invite a tap.
 */
public class TutorialOverlay extends FrameLayout {

    private static final int DIM_COLOR = 0xB3000000;

    private final Activity activity;
    private final View target;
    private final TutorialShape shape;
    private final int offset;
    private final int gravity;
    private final boolean dismissable;
    private final View content;
    private TutorialActionListener dismissListener;

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();
    private final RectF hole = new RectF();
    private final float density;
    private float pulse;
    private ValueAnimator pulseAnimator;

    private TutorialOverlay(TutorialBuilder builder) {
        super(builder.activity);
        activity = builder.activity;
        target = builder.target;
        shape = builder.shape;
        offset = builder.offset;
        gravity = builder.gravity;
        dismissable = builder.dismissable;
        dismissListener = builder.listener;
        density = getResources().getDisplayMetrics().density;
        dimPaint.setColor(DIM_COLOR);
        dimPath.setFillType(Path.FillType.INVERSE_WINDING);
        if (builder.focusAnimation) {
            pulseAnimator = ValueAnimator.ofFloat(0, 6 * density);
            pulseAnimator.setDuration(800);
            pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pulse = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        content = LayoutInflater.from(activity).inflate(builder.layoutId, this, false);
        addView(content);
        if (builder.callback != null) {
            builder.callback.onBind(this, content);
        }
    }

    public void show() {
        if (getParent() != null) {
            return;
        }
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // The title goes to the half of the screen away from the target, unless a gravity was set.
        int titleGravity = gravity;
        if (titleGravity == Gravity.NO_GRAVITY) {
            titleGravity = Gravity.CENTER;
            if (target != null) {
                int[] targetLocation = new int[2];
                int[] rootLocation = new int[2];
                target.getLocationOnScreen(targetLocation);
                root.getLocationOnScreen(rootLocation);
                boolean targetOnTop = targetLocation[1] - rootLocation[1] + target.getHeight() / 2 < root.getHeight() / 2;
                titleGravity = (targetOnTop ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL;
            }
        }
        TextView title = (TextView) content.findViewById(R.id.fscv_title);
        if (title != null) {
            title.setGravity(titleGravity);
        }
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (pulseAnimator != null) {
            pulseAnimator.start();
        }
    }

    /**
     * Removes the overlay and tells its dismiss listener. Does nothing when it is not shown.
     */
    public void dismiss() {
        if (getParent() == null) {
            return;
        }
        remove();
        if (dismissListener != null) {
            dismissListener.onComplete(null);
        }
    }

    /**
     * Removes the overlay without telling the dismiss listener.
     */
    void remove() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public void setDismissListener(TutorialActionListener listener) {
        dismissListener = listener;
    }

    TutorialActionListener getDismissListener() {
        return dismissListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, so nothing under the overlay gets it.
        if (event.getAction() == MotionEvent.ACTION_UP && dismissable) {
            dismiss();
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (target == null) {
            canvas.drawColor(DIM_COLOR);
        } else {
            int[] targetLocation = new int[2];
            int[] ownLocation = new int[2];
            target.getLocationOnScreen(targetLocation);
            getLocationOnScreen(ownLocation);
            float left = targetLocation[0] - ownLocation[0];
            float top = targetLocation[1] - ownLocation[1];
            float space = offset + pulse;
            hole.set(left - space, top - space, left + target.getWidth() + space, top + target.getHeight() + space);
            dimPath.reset();
            if (shape == TutorialShape.CIRCLE) {
                dimPath.addCircle(hole.centerX(), hole.centerY(), Math.max(hole.width(), hole.height()) / 2, Path.Direction.CW);
            } else {
                dimPath.addRoundRect(hole, 8 * density, 8 * density, Path.Direction.CW);
            }
            canvas.drawPath(dimPath, dimPaint);
        }
        super.dispatchDraw(canvas);
    }

    public static class TutorialBuilder {
        private final Activity activity;
        private View target;
        private int layoutId;
        private TutorialCallback callback;
        private TutorialShape shape = TutorialShape.ROUNDED_RECTANGLE;
        private TutorialActionListener listener;
        private boolean dismissable = true;
        private int gravity = Gravity.NO_GRAVITY;
        private int offset;
        private boolean focusAnimation = true;

        public TutorialBuilder(Activity activity) {
            this.activity = activity;
        }

        /**
         * The view left clear; with none the whole screen is dimmed.
         */
        public void setTargetView(View target) {
            this.target = target;
        }

        public void setLayout(int layoutId, TutorialCallback callback) {
            this.layoutId = layoutId;
            this.callback = callback;
        }

        public void setShape(TutorialShape shape) {
            this.shape = shape;
        }

        public void setActionListener(TutorialActionListener listener) {
            this.listener = listener;
        }

        /**
         * Whether a tap dismisses the overlay (the default).
         */
        public void setDismissable(boolean dismissable) {
            this.dismissable = dismissable;
        }

        /**
         * Gravity of the title; by default it goes to the half of the screen away from the target.
         */
        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        /**
         * Space in pixels left clear around the target.
         */
        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void disableFocusAnimation() {
            focusAnimation = false;
        }

        public TutorialOverlay build() {
            return new TutorialOverlay(this);
        }
    }
}
