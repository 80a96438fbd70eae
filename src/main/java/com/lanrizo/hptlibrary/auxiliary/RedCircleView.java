/*
 * Draws a red outlined circle whose position and size follow a keyframe timeline. setTimeline
 * supplies the keyframes and the time window. Each setTime call then interpolates between the two
 * keyframes around the current time, stores the circle in pixels and posts an invalidate. onDraw,
 * synchronized with setTime, draws from those stored fields.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RedCircleView extends View {
    private List<Keyframe> keyframes;
    /**
     * Controls only whether onDraw paints the circle; it has no effect on the View's own
     * visibility.
     */
    private boolean visible = false;
    private Paint paint;
    private double startTime;
    private double endTime;
    private double circleX;
    private double circleY;
    private double radius;

    public RedCircleView(Context context) {
        super(context);
        initPaint();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if(visible) {
            canvas.drawCircle((float) circleX, (float) circleY, (float) radius, paint);
        }
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#fb0007"));

        // Stroke width follows each layout at 1.5% of view height, for example 12 px for an 800 px
        // tall view.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = getHeight();
                paint.setStrokeWidth(height * 0.015f);
            }
        });
    }

    public RedCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public RedCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Keeps the list by reference. Times are in seconds, and keyframes should be in ascending time
     * order because setTime takes the first pair that brackets the current time. Call this before
     * setTime receives a time inside the window.
     */
    public void setTimeline(ArrayList<Keyframe> keyframes, double startTime, double endTime) {
        this.keyframes = keyframes;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Does nothing until the view has been laid out with a non-zero size, so early calls are
     * dropped rather than queued. Synchronized with onDraw, as it is called off the UI thread.
     */
    public synchronized void setTime(double milliseconds) {
        double seconds = milliseconds / 1000.0;
        int width = getWidth();
        int height = getHeight();

        if(width > 0 && height > 0) {
            // Both bounds are exclusive, so at exactly startTime or endTime the circle is hidden.
            if (!(seconds > startTime && seconds < endTime)) {
                visible = false;
                post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
                return;
            }

            Keyframe left = null, right = null;
            for (int count = 0; count < keyframes.size() - 1; count++) {
                if (seconds > keyframes.get(count).time && seconds < keyframes.get(count + 1).time) {
                    left = keyframes.get(count);
                    right = keyframes.get(count + 1);
                    break;
                }
            }

            // When no pair brackets the time, for example a time exactly equal to a keyframe's
            // time, the previous circle and visibility are kept.
            if(left == null || right == null) {
                return;
            }

            // Linear interpolation between the two keyframes around the current time
            double progress = (seconds - left.time) / (right.time - left.time);
            double x = left.positionX + (right.positionX - left.positionX) * progress;
            double y = left.positionY + (right.positionY - left.positionY) * progress;
            double scale = left.scale + (right.scale - left.scale) * progress;

            // Example: left at 1.0 s with x 0.2 and right at 3.0 s with x 0.6, at 2.0 s, give
            // progress 0.5 and x 0.4; on a 1000 px wide view circleX is 400. The radius scales by
            // width only.
            circleX = x * width;
            circleY = y * height;
            radius = scale * width;
            visible = true;

            post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        }
    }
}
