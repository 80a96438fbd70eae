/*
 * Custom view that draws the learning-curve chart from values pushed in by LearningCurveActivity
 * through setMaxProgress, setNowSinceMinimumDate, setPastProgressList and setNoResultsCase,
 * followed by invalidate. onDraw does all the layout. It first sets bottomPadding, which
 * getPaddingBottom adds in, and yAxisMax, before valueToY is used. It then draws the baseline,
 * time ticks and labels, the percentage grid, the progress path and a rounded label on the latest
 * point. Time maps linearly so that offset nowSinceMinimumDate lands on the rightmost tick; in the
 * no-results case only the baseline and a grid with a fixed 100% scale are drawn.
 */
package com.lanrizo.theorytest.personaltrainer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.pcv.full.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LearningCurveGraph extends View {

    private Paint gridPaint;
    private Paint axisPaint;
    private TextPaint textPaint;
    private Paint curvePaint;
    private Paint pointPaint;
    private float textSize;
    private float textIndent;
    private Path path;
    private float maxProgress;
    private long nowSinceMinimumDate;
    private float yAxisMax;
    private int bottomPadding;
    private boolean noResultsCase = false;
    /**
     * Offsets in ms since the earliest attempt, paired with progress ratios from 0 to 1; it must
     * be set to a non-empty list before a draw with noResultsCase false, since onDraw reads its
     * last entry.
     */
    List<Map.Entry<Long, Double>> pastProgressList;
    /**
     * Reused on every draw; pointRect also passes the latest point's box from the point step to
     * the text step.
     */
    private Rect textBounds = new Rect();
    private RectF pointRect = new RectF();

    public LearningCurveGraph(Context context) {
        super(context);
        initPaints();
    }

    public LearningCurveGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public LearningCurveGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Sizes come from dimension resources; colors are not set here but at the start of each onDraw
     * from theme attributes.
     */
    private void initPaints() {
        float curveWidth = getResources().getDimension(R.dimen.graph_main_line_width);
        textSize = getResources().getDimension(R.dimen.graph_text_size);
        float gridLineWidth = getResources().getDimension(R.dimen.graph_horizontal_line_width);
        float firstInterval = getResources().getDimension(R.dimen.graph_dash_effect_first_value);
        float secondInterval = getResources().getDimension(R.dimen.graph_dash_effect_second_value);
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(gridLineWidth);
        gridPaint.setAntiAlias(true);
        // Grid lines are dashed; the axis line uses the same width without the dash.
        DashPathEffect effect = new DashPathEffect(new float[]{firstInterval, secondInterval}, 0);
        gridPaint.setPathEffect(effect);

        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setAntiAlias(true);

        axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(gridLineWidth);
        axisPaint.setAntiAlias(true);

        curvePaint = new Paint();
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(curveWidth);
        curvePaint.setAntiAlias(true);

        pointPaint = new Paint();
        pointPaint.setColor(Color.WHITE);
        pointPaint.setAntiAlias(true);


        textIndent = getResources().getDimension(R.dimen.graph_text_indent);

        path = new Path();

    }

    /**
     * Maps a percent to a canvas y, with 0 at the bottom padding edge and yAxisMax at the top
     * padding edge. E.g. height 210, top padding 0, bottomPadding 20 and yAxisMax 40 give
     * realHeight 190, so 20 maps to 190 − 95 = 95. It depends on values that onDraw sets first.
     */
    private float valueToY(float value) {
        float realHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float y = realHeight - value / yAxisMax * realHeight + getPaddingTop();
        return y;
    }

    @Override
    public int getPaddingBottom() {
        return super.getPaddingBottom() + bottomPadding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!noResultsCase)
            setBackgroundResource(R.drawable.mock_test_graph_gradient);

        // Alpha 153 of 255 makes the grid, axis and labels about 60% opaque in the header text
        // color.
        int textColor = AppUtils.getAttributeColor(getContext(), R.attr.headerTextColor);
        textColor = ColorUtils.setAlphaComponent(textColor, 153);
        gridPaint.setColor(textColor);
        axisPaint.setColor(textColor);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        final float MAGIC_COEFF = 0.0952381f;
        // Must precede the first valueToY call, since getPaddingBottom reads it.
        bottomPadding = (int)(getHeight() * MAGIC_COEFF);
        float startHeight = getHeight() * 0.9047619f;
        path.rewind();
        path.moveTo(getPaddingLeft(), startHeight);
        path.lineTo(getWidth() - getPaddingRight(), startHeight);
        canvas.drawPath(path, axisPaint);

        final int INTERVALS_COUNT = 3;
        final float WIDTH_COEFF1 = 0.12f;
        // 88% of the width is split into three tick positions; these x values are measured from
        // the view's left edge, not from its padding.
        float realWidth = (getWidth() - getWidth() * WIDTH_COEFF1);
        float intervalWidth = realWidth / INTERVALS_COUNT;
        float firstIntervalWidth = intervalWidth;
        float secondIntervalWidth = firstIntervalWidth * 2;
        float thirdIntervalWidth = firstIntervalWidth * 3;
        final float MAGIC_COEFF2 = 0.014f;
        if(!noResultsCase) {
            canvas.drawLine(firstIntervalWidth, startHeight, firstIntervalWidth, startHeight + startHeight * MAGIC_COEFF2,
                    axisPaint);
            canvas.drawLine(secondIntervalWidth, startHeight, secondIntervalWidth, startHeight + startHeight * MAGIC_COEFF2,
                    axisPaint);
            canvas.drawLine(thirdIntervalWidth, startHeight, thirdIntervalWidth, startHeight + startHeight * MAGIC_COEFF2,
                    axisPaint);
        }else {
            // With no results, the tick positions collapse to x 0, and the curve, point and labels
            // that use them are skipped.
            firstIntervalWidth = 0;
            secondIntervalWidth = 0;
            thirdIntervalWidth = 0;
        }
        if(!noResultsCase) {
            final float MAGIC_COEFF3 = 0.024f;
            float middleTextTop = (getHeight() * MAGIC_COEFF3);
            // Ticks are labelled by elapsed time: the first at two thirds of the span ago, the
            // second at one third, and the last Now; e.g. a 6-day span gives "4d ago" and "2d
            // ago".
            long dayInterval = nowSinceMinimumDate / 3;
            String text1 = formatElapsedTime(dayInterval * 2);       //first
            textPaint.getTextBounds(text1, 0, text1.length(), textBounds);
            // Offset that centres the text's bounds horizontally on the tick.
            float x1 = -textBounds.width() / 2.0f - textBounds.left;
            float y1 = textBounds.height() / 2.0f - textBounds.bottom;
            canvas.drawText(text1, firstIntervalWidth + x1, getHeight() - y1 * 2 - middleTextTop, textPaint);

            String text2 = formatElapsedTime(dayInterval); //second
            textPaint.getTextBounds(text2, 0, text2.length(), textBounds);
            float x2 = -textBounds.width() / 2.0f - textBounds.left;
            float y2 = textBounds.height() / 2.0f - textBounds.bottom;
            canvas.drawText(text2, secondIntervalWidth + x2, getHeight() - y2 * 2 - middleTextTop, textPaint);

            String text3 = "Now";
            textPaint.getTextBounds(text3, 0, text3.length(), textBounds);
            float x3 = -textBounds.width() / 2.0f - textBounds.left;
            // Reuses y2 from the second label so Now sits on the same baseline.
            canvas.drawText(text3, thirdIntervalWidth + x3, getHeight() - y2 * 2 - middleTextTop, textPaint);

        }

        int legendMax;
        if(!noResultsCase) {
            //round the maximum progress up to a multiple of 4
            for (legendMax = (int) Math.ceil(maxProgress); legendMax % 4 != 0; legendMax++) {
            }
        } else {
            legendMax = 100;
        }


        int[] items = new int[4];
        // Setting yAxisMax before the loop places the top grid line exactly at the top padding
        // edge.
        yAxisMax = legendMax;
        items[3] = legendMax;
        int step = items[3] / 4;
        items[0] = step;
        items[1] = step * 2;
        items[2] = step * 3;
        float currentYPos;
        for (int i = 0; i < items.length; i++) {
            currentYPos = valueToY(items[i]);
            path.rewind();
            path.moveTo(getPaddingLeft(), currentYPos);
            path.lineTo(getWidth() - getPaddingRight(), currentYPos);
            canvas.drawPath(path, gridPaint);
            canvas.drawText(String.valueOf(items[i]) + "%", getPaddingLeft() + textIndent,
                    currentYPos - textIndent, textPaint);

        }

        if(!noResultsCase) {
            int progressColor = AppUtils.getAttributeColor(getContext(), R.attr.mockGraphLineColor);
            curvePaint.setColor(progressColor);
            path.rewind();
            // The path starts at 0% on the left edge, so the curve always rises from the baseline
            // origin.
            path.moveTo(getPaddingLeft(), valueToY(0));
            for(Map.Entry<Long, Double> point: pastProgressList){
                long x = point.getKey();
                double y = (point.getValue()*100);
                // x is the point's fraction of the span up to now, scaled to the Now tick; e.g. an
                // offset of half the span lands halfway to it.
                double value = (double) x / nowSinceMinimumDate;
                currentYPos = valueToY((float) y);
                float xPos = (float) value * thirdIntervalWidth;
                path.lineTo(xPos, currentYPos);
            }
            canvas.drawPath(path, curvePaint);
        }

        //draw the last point of the graph
        float progressValue = 0;
        if(!noResultsCase) {
            Map.Entry<Long, Double> point;
            // The last entry is the latest point in both the resampled and the raw ascending lists
            // the activity passes.
            point = pastProgressList.get(pastProgressList.size() - 1);
            long curPointDateTime = point.getKey();
            double dateValue = ((double) curPointDateTime / nowSinceMinimumDate);
            final float MAGIC_COEFF4 = 6.0f;
            // The label box uses the same 12% of the width that lies right of the Now tick: it
            // starts 10% of that past the point, spans 80% of it, and is a third of it tall,
            // centred on the point's y.
            float pointWidth = getWidth() * WIDTH_COEFF1;
            float graphPointX = (float) dateValue * thirdIntervalWidth;
            progressValue = (float) point.getValue().doubleValue() * 100;
            float graphPointY = valueToY(progressValue);
            float xDensity = pointWidth / MAGIC_COEFF4;
            float x1 = pointWidth * 0.1f + graphPointX;
            float y1 = graphPointY - xDensity;
            float x2 = graphPointX + pointWidth * 0.9f;
            float y2 = graphPointY + xDensity;

            pointRect.set(x1, y1, x2, y2);
            final float MAGIC_COEFF5 = 10;
            canvas.drawRoundRect(pointRect, MAGIC_COEFF5, MAGIC_COEFF5, pointPaint);
        }

        if(!noResultsCase){
            String progressText = formatPercent(progressValue);
            // The percentage is drawn in the background color, centred on the white box; the text
            // color is reset at the start of the next draw.
            textPaint.setColor(AppUtils.getAttributeColor(getContext(), R.attr.mainBackground));
            textPaint.getTextBounds(progressText, 0, progressText.length(), textBounds);
            float x = -textBounds.width() / 2.0f  - textBounds.left;
            float y = textBounds.height() / 2.0f - textBounds.bottom;
            canvas.drawText(progressText, pointRect.centerX() + x, pointRect.centerY() + y, textPaint);
        }
    }

    /**
     * Expects a percent, e.g. 30.0 for a ratio of 0.3; onDraw rounds it up for the axis.
     */
    public void setMaxProgress(double maxProgress) {
        this.maxProgress = (float)maxProgress;
    }

    public void setNoResultsCase(boolean noResultsCase) {
        this.noResultsCase = noResultsCase;
    }

    /**
     * Span in ms from the earliest attempt to now; both the x mapping and the tick labels divide
     * by it.
     */
    public void setNowSinceMinimumDate(long nowSinceMinimumDate) {
        this.nowSinceMinimumDate = nowSinceMinimumDate;
    }

    public void setPastProgressList(List<Map.Entry<Long, Double>> pastProgressList) {
        this.pastProgressList = pastProgressList;
    }

    /**
     * Returns the largest non-zero whole unit, truncated: 90 minutes gives "1h ago", 36 hours
     * gives "1d ago", and under a second gives "0s ago".
     */
    public String formatElapsedTime(long ms) {

        long days = TimeUnit.MILLISECONDS.toDays(ms);
        if(days != 0)
            return String.valueOf(days) + "d ago";
        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        if(hours != 0)
            return String.valueOf(hours) + "h ago";
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms);
        if(minutes != 0)
            return String.valueOf(minutes) + "m ago";
        long seconds = TimeUnit.MILLISECONDS.toSeconds(ms);
        return String.valueOf(seconds) + "s ago";

    }
    /**
     * Takes a percent, not a ratio: values of 1 or more are truncated (99.9 gives "99%"), values
     * from 0.1 up to 1 keep one decimal, smaller positive values show "0.1%", and zero or negative
     * values show "0%".
     */
    public String formatPercent(float num){
        String result = "0%";
        if(num >= 1)
            result = String.valueOf((int)num) + "%";
        else if (num > 0)
            if(num < 0.1f)
                result = "0.1%";
            else
                result =  String.format(Locale.ENGLISH,"%.1f", num) + "%";
        return result;
    }

}
