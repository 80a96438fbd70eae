/*
 * Draws a white vertical thumb bar, as tall as the padded height, at a fractional position along
 * the padded width. The width is recached on every layout change, and setPosition posts a redraw,
 * so a background thread can move the thumb.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanrizo.hptlibrary.R;

public class SliderView extends View {

    private float thumbWidth;
    private Paint paint;
    /**
     * A fraction of the track, stored without clamping; values outside 0 to 1 place the thumb past
     * the padding.
     */
    private float position;
    /**
     * 0 until the first layout, so earlier draws put the thumb at the left padding.
     */
    private int trackWidth;

    public SliderView(Context context) {
        super(context);
        initView();
    }

    /**
     * Example: with left padding 10, a position of 0.25 and a track of 400, the thumb is centred
     * at 110 and is thumbWidth wide.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Find x coordinate of center of thumb
        float thumbX = getPaddingLeft() + this.position * this.trackWidth;

        // Draw thumb
        canvas.drawRect(thumbX - this.thumbWidth / 2, getPaddingTop(), thumbX + this.thumbWidth / 2, getHeight() - getPaddingBottom(), paint);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Get thumb width
        this.thumbWidth = getResources().getDimension(R.dimen.slider_width);

        // Initialize paint
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.WHITE);

        // Cache track width
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Recomputed on every layout change, so the thumb follows resizes.
                SliderView.this.trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            }
        });
    }

    /**
     * Called from ProgressUpdater's background thread; invalidate is posted so that it runs on the
     * UI thread.
     */
    public void setPosition(float position) {
        this.position = position;
        // Setting a position does NOT always result in an onDraw call
        // Ensure onDraw is called
        this.post(new Runnable() {
            public void run() {
                SliderView.this.invalidate();
            }
        });
    }
}
