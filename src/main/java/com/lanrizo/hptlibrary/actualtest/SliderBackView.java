/*
 * Draws the seek track behind the slider: a dark bar across the padded width, a band of five green
 * shades covering the span between the start and end times, and red click markers in the top
 * padding. All positions are fractions of totalTime scaled to the padded width. setRange supplies
 * the times and click list and triggers a redraw. Releasing a touch inside the track reports the
 * fraction of the track to the registered SliderListener.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanrizo.hptlibrary.R;

import java.util.ArrayList;

public class SliderBackView extends View {
    /**
     * Translucent dark color that fills the whole view, padding included, before the track is
     * drawn.
     */
    private int backgroundColor;
    private int trackColor;
    private int segmentColor1;
    private int segmentColor2;
    private int segmentColor3;
    private int segmentColor4;
    private int segmentColor5;
    private int clickMarkerColor;
    /**
     * Set to 75% of the clicked_points_width dimension.
     */
    private float clickMarkerWidth;
    private PlayVideoReviewActivity.SliderListener sliderListener;
    private Paint paint;
    /**
     * Times in milliseconds; may be null, in which case no markers are drawn.
     */
    private ArrayList<Integer> clickTimes;
    /**
     * The unit of startTime and endTime, and of the clicked times once they are divided by 1000.
     */
    private double totalTime;
    private double startTime;
    private double endTime;

    public SliderBackView(Context context) {
        super(context);
        initView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fill with background color
        canvas.drawColor(backgroundColor);

        // Draw track
        this.paint.setColor(this.trackColor);
        // The dark track fills exactly the padded area; the green band is drawn over it.
        canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), paint);

        // Find length of track
        int trackLength = getWidth() - getPaddingLeft() - getPaddingRight();

        // Find start and end x coordinates of track
        float startX = (float) (getPaddingLeft() + (this.startTime / this.totalTime) * trackLength);
        // Example: with padding 20, a track of 400, totalTime 60, startTime 15 and endTime 45,
        // startX is 120 and endX is 320, so each of the five shades is 40 wide.
        float endX = (float) (getPaddingLeft() + (this.endTime / this.totalTime) * trackLength);

        // Find width of each track segment
        float trackSegmentWidth = (endX - startX) / 5f;

        // Draw each track segment
        this.paint.setColor(this.segmentColor1);
        canvas.drawRect(startX, getPaddingTop(), startX + trackSegmentWidth, getHeight() - getPaddingBottom(), paint);

        this.paint.setColor(this.segmentColor2);
        canvas.drawRect(startX + trackSegmentWidth, getPaddingTop(), startX + 2f * trackSegmentWidth, getHeight() - getPaddingBottom(), paint);

        this.paint.setColor(this.segmentColor3);
        canvas.drawRect(startX + 2f * trackSegmentWidth, getPaddingTop(), startX + 3f * trackSegmentWidth, getHeight() - getPaddingBottom(), paint);

        this.paint.setColor(this.segmentColor4);
        canvas.drawRect(startX + 3f * trackSegmentWidth, getPaddingTop(), startX + 4f * trackSegmentWidth, getHeight() - getPaddingBottom(), paint);

        this.paint.setColor(this.segmentColor5);
        // The last shade ends at endX itself rather than at startX plus five widths, so the band
        // ends exactly at endX.
        canvas.drawRect(startX + 4f * trackSegmentWidth, getPaddingTop(), endX, getHeight() - getPaddingBottom(), paint);

        // Draw a marker for each click
        this.paint.setColor(this.clickMarkerColor);

        if (this.clickTimes != null) {
            for (Integer clickedTime : this.clickTimes) {
                // Find x coordinate of red marker
                float seconds = clickedTime.intValue() / 1000f;  // Convert milliseconds to seconds
                // Example: a click at 30000 ms is 30 s, so with totalTime 60, padding 20 and a
                // track of 400, the marker is centred at 220. It spans from half the top padding
                // down to the track's top edge.
                float redMarkerX = (float) (getPaddingLeft() + (seconds / this.totalTime) * trackLength);

                // Draw red marker
                canvas.drawRect(redMarkerX - this.clickMarkerWidth / 2f, getPaddingTop() / 2, redMarkerX + this.clickMarkerWidth / 2f, getPaddingTop(), paint);
            }
        }
    }

    public SliderBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SliderBackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Get click marker width
        this.clickMarkerWidth = getResources().getDimension(R.dimen.clicked_points_width);
        // Shrinks the marker width to three quarters of the dimension resource.
        this.clickMarkerWidth = (float) (this.clickMarkerWidth * 0.75);

        // Initialize colors
        this.clickMarkerColor = Color.parseColor("#fb0007");
        this.backgroundColor = Color.parseColor("#67000000");
        this.trackColor = Color.parseColor("#3c3c3c");
        this.segmentColor1 = Color.parseColor("#1ddf05");
        this.segmentColor2 = Color.parseColor("#18ba03");
        this.segmentColor3 = Color.parseColor("#149602");
        this.segmentColor4 = Color.parseColor("#0f7501");
        this.segmentColor5 = Color.parseColor("#0b5601");

        // Initialize paint
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);

        // When the slider back is released, notify listener
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only do something on ACTION_UP
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Do nothing if outside start & end region
                    float x = event.getX();
                    // Releases on or beyond the padded edges are consumed without notifying the
                    // listener.
                    if (x <= getPaddingLeft() || x >= getWidth() - getPaddingRight()) return true;

                    // Calculate position in new range
                    int trackLength = getWidth() - getPaddingLeft() - getPaddingRight();
                    // Example: x = 120 with padding 20 and a track of 400 gives a position of
                    // 0.25.
                    float position = (x - getPaddingLeft()) / trackLength;

                    // Notify listener
                    if (SliderBackView.this.sliderListener != null) {
                        sliderListener.onPositionChanged(position);
                    }
                }
                // Returns true for every event, including ACTION_DOWN, so the view keeps receiving
                // the gesture through to ACTION_UP.
                return true;
            }
        });
    }

    public void setSliderListener(PlayVideoReviewActivity.SliderListener sliderListener) {
        this.sliderListener = sliderListener;
    }

    /**
     * totalTime is the divisor for every position, so it must be set before a meaningful draw.
     */
    public void setRange(double totalTime, double startTime, double endTime, ArrayList<Integer> clickTimes) {
        this.totalTime = totalTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.clickTimes = clickTimes;
        invalidate();
    }
}
