/*
 * Draws a red, round-capped X whose two diagonals run the full height of the view and are centred
 * on its width. The Paint is built once from any constructor, and onDraw draws nothing until the
 * first layout change has set laidOut.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanrizo.hptlibrary.R;

public class CrossView extends View {

    private Paint paint;
    /**
     * Set to true once by the layout listener and never reset, so it only gates drawing before the
     * first layout.
     */
    private boolean laidOut = false;

    public CrossView(Context context) {
        super(context);
        initPaint();
    }

    public CrossView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CrossView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!laidOut) {
            return;
        }

        float x = getWidth() / 2f;
        // The horizontal half-span comes from the height, not the width. For example, a height of
        // 100 gives a radius of 40, so each line runs from x - 40 to x + 40.
        float radius = getHeight() / 2f * .8f;

        // Top-left to bottom-right; the next line draws bottom-left to top-right, and together
        // they form the X.
        canvas.drawLine(x - radius, 0, x + radius, getHeight(), paint);
        canvas.drawLine(x - radius, getHeight(), x + radius, 0, paint);
    }

    private void initPaint() {
        // get line width
        float lineWidth = getResources().getDimension(R.dimen.line_width);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width comes from the line_width dimension resource, so it scales with screen
        // density.
        paint.setStrokeWidth(lineWidth);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#a82014"));
        paint.setStrokeCap(Paint.Cap.ROUND);

        // The listener only flips laidOut on the first layout; later layout changes are ignored.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // this has happened before, do nothing
                if (laidOut) return;

                laidOut = true;
            }
        });
    }
}
