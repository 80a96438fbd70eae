package com.lanrizo.theorytest.auxiliary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle in the accent colour, centred in the view, whose radius is set from outside
 * (grown from 0 to getMaxRadius() to show a topic done in full).
 */
public class ExpandingCircleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int radius;

    public ExpandingCircleView(Context context) {
        this(context, null);
    }

    public ExpandingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(AppUtils.getAccentColor(context));
    }

    /**
     * The largest radius that fits the view.
     */
    public int getMaxRadius() {
        return Math.min(getWidth(), getHeight()) / 2;
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
