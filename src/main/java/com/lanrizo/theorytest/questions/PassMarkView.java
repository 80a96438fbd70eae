/*
 * Draws a pass-mark indicator for a ring chart: a line from the ring's inner edge out past its
 * outer edge at the angle given by passPercent, with PASS above and mark below the outer end. Text
 * bounds are measured once in initPaints, and the endpoints are computed in a layout listener on
 * the first layout only; onDraw draws nothing before that. Colours start from the theme's
 * headerTextColor until setColorToElements replaces them.
 */
package com.lanrizo.theorytest.questions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.pcv.full.R;

public class PassMarkView extends View {

    private Paint linePaint;
    private TextPaint textPaint;
    private float passPercent = 85;
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private float passTextWidth;
    private float passTextHeight;
    private float markTextHeight;
    /**
     * Set by the first layout callback, which also fills the endpoint fields; it stops both
     * recomputation and drawing with unset endpoints.
     */
    private boolean laidOut = false;
    private Rect textBounds = new Rect();

    public PassMarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public PassMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PassMarkView(Context context) {
        super(context);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!laidOut) return;
        canvas.drawLine(startX, startY, endX, endY, linePaint);
        // Both labels begin 1.2 PASS widths left of the outer end, so they sit to its left at any
        // angle; the PASS baseline is half its height above the end, the mark baseline 0.9 of its
        // height below.
        canvas.drawText("PASS", endX - 1.2f*passTextWidth, endY - 0.5f*passTextHeight, textPaint);
        canvas.drawText("mark", endX - 1.2f*passTextWidth, endY + 0.9f*markTextHeight, textPaint);
    }

    public void setColorToElements(int color) {
        linePaint.setColor(color);
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * Only takes effect if called before the first layout, since the endpoints are computed once
     * and this setter does not redraw.
     */
    public void setPassPercent(float passPercent) {
        this.passPercent = passPercent;
    }

    private void initPaints() {
        final float strokeWidth = getResources().getDimension(R.dimen.results_chart_line_width);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setAntiAlias(true);
        linePaint.setColor(AppUtils.getAttributeColor(getContext(), R.attr.headerTextColor));
        linePaint.setStrokeCap(Paint.Cap.SQUARE);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(AppUtils.getAttributeColor(getContext(), R.attr.headerTextColor));
        textPaint.setTextSize(getResources().getDimension(R.dimen.results_chart_text_size));

        textPaint.getTextBounds("PASS", 0, "PASS".length(), textBounds);
        passTextWidth = textBounds.width();
        passTextHeight = textBounds.height();
        textPaint.getTextBounds("mark", 0, "PASS".length(), textBounds);
        textBounds.width();
        markTextHeight = textBounds.height();


        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (laidOut) return;
                laidOut = true;

                final int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                final int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

                final float middleX = availableWidth / 2f;
                final float middleY = availableHeight / 2f;

                final float chartDiameter = getResources().getDimension(R.dimen.results_chart_width);
                final float chartWidth = getResources().getDimension(R.dimen.results_chart_thickness);
                final float chartRadius = chartDiameter / 2;
                final float indicatorLength = getResources().getDimension(R.dimen.results_chart_auxiliary_distance);

                // Angle measured clockwise from the top: 85 gives 306 - 270 = 36 degrees, cos
                // about 0.81 and sin about 0.59, and subtracting from the centre puts the end up
                // and to the left; 25 gives -180 degrees, a point right of centre.
                final float angle = (float) Math.toRadians(passPercent * 360 / 100 - 270);

                // The start lies on the ring's inner edge (radius minus thickness) and the end
                // indicatorLength past its outer edge; the start is also shifted left and up by
                // 0.45 stroke widths.
                startX = middleX - (float) ((chartRadius - chartWidth) * Math.cos(angle))
                        - 0.9f * strokeWidth / 2;
                startY = middleY - (float) ((chartRadius - chartWidth) * Math.sin(angle))
                        - 0.9f * strokeWidth / 2;
                endX = middleX - (float) ((chartRadius + indicatorLength) * Math.cos(angle));
                endY = middleY - (float) ((chartRadius + indicatorLength) * Math.sin(angle));
            }
        });
    }

}
