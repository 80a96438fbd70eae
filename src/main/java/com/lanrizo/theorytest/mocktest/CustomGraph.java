/*
 * Draws a percentage line chart on a custom View: dashed guides at 25, 50 and 75 percent, a solid
 * guide at 85 percent, then a line from a zero origin through each stored value with a dot on each
 * value. setChartData stores the values behind a leading 0 so the line starts at the bottom-left
 * corner, and onDraw maps each entry to a point inside the padding. setDimmed swaps the background
 * and sets a flag that onDraw reads on every pass to pick fixed colours instead of theme colours.
 * The paints and one reusable Path are built once in the constructors, and onDraw only recolours
 * them.
 */
package com.lanrizo.theorytest.mocktest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.pcv.full.R;

public class CustomGraph extends View {
    private float textIndent;
    private Paint dashedGridPaint;
    private Paint labelPaint;
    private Paint thresholdLabelPaint;
    private Paint solidGridPaint;
    private Paint graphLinePaint;
    private Paint pointPaint;
    private Path path;
    private int[] chartData;
    private float circleRadius;
    /**
     * Taken off the plot width, so the last point's centre sits one dot radius left of the right
     * padding.
     */
    private float rightInset;
    boolean dimmed = false;

    public CustomGraph(Context context) {
        super(context);
        initPaints();
    }

    public CustomGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CustomGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        setBackgroundResource(R.drawable.mock_test_graph_gradient);

        circleRadius        = getResources().getDimension(R.dimen.graph_circle_radius);
        rightInset = circleRadius;
        final float textSize= getResources().getDimension(R.dimen.graph_text_size);
        final float gridWidth = getResources().getDimension(R.dimen.graph_horizontal_line_width);
        final float lineWidth = getResources().getDimension(R.dimen.graph_main_line_width);
        final float dash1 = getResources().getDimension(R.dimen.graph_dash_effect_first_value);
        final float dash2 = getResources().getDimension(R.dimen.graph_dash_effect_second_value);
        textIndent = getResources().getDimension(R.dimen.graph_text_indent);

        // Dashed grid lines — colour is set in onDraw() depending on mode
        dashedGridPaint = new Paint();
        dashedGridPaint.setStyle(Style.STROKE);
        dashedGridPaint.setStrokeWidth(gridWidth);
        dashedGridPaint.setAntiAlias(true);
        dashedGridPaint.setPathEffect(new DashPathEffect(new float[]{dash1, dash2}, 0));

        labelPaint = new Paint();
        labelPaint.setStyle(Style.STROKE);
        labelPaint.setTextSize(textSize);
        labelPaint.setAntiAlias(true);

        solidGridPaint = new Paint();
        solidGridPaint.setStyle(Style.STROKE);
        solidGridPaint.setStrokeWidth(gridWidth);
        solidGridPaint.setAntiAlias(true);

        thresholdLabelPaint = new Paint();
        thresholdLabelPaint.setStyle(Style.STROKE);
        thresholdLabelPaint.setTextSize(textSize);
        thresholdLabelPaint.setAntiAlias(true);

        graphLinePaint = new Paint();
        graphLinePaint.setStyle(Style.STROKE);
        graphLinePaint.setStrokeWidth(lineWidth);
        graphLinePaint.setAntiAlias(true);

        pointPaint = new Paint();
        pointPaint.setStyle(Style.FILL);
        pointPaint.setAntiAlias(true);

        path = new Path();
    }

    /**
     * Linear map from 0 at the bottom of the padded area to 100 at its top, e.g. height 200 with
     * 10 padding top and bottom gives plotHeight 180, so 25 maps to 180 - 45 + 10 = 145. Values
     * outside 0..100 are not clamped and land in or past the padding.
     */
    private float valueToY(int value) {
        float plotHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        return plotHeight - value / 100f * plotHeight + getPaddingTop();
    }

    /**
     * Spreads entries evenly over the reduced width, e.g. 4 entries and width 300 with no left
     * padding put index 1 at 100 and index 3 at 300.
     */
    private float xForIndex(int index) {
        float graphWidth = getGraphWidth();
        return (float) index / (chartData.length - 1) * graphWidth + getPaddingLeft();
    }

    private float getGraphWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - rightInset;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setChartData has been called.
        if (chartData == null || chartData.length == 0) return;

        if (dimmed) {
            dashedGridPaint.setColor(Color.parseColor("#288ad0"));
            labelPaint.setColor(Color.parseColor("#3189cb"));
        } else {
            int headerColor = AppUtils.getAttributeColor(getContext(), R.attr.headerTextColor);
            // An alpha of 153 out of 255 makes the theme colour 60 percent opaque for the guides
            // and their labels.
            headerColor = ColorUtils.setAlphaComponent(headerColor, 153);
            dashedGridPaint.setColor(headerColor);
            labelPaint.setColor(headerColor);
        }

        // The label sits textIndent to the right of each line's left end and textIndent above it.
        for (int value = 25; value <= 75; value += 25) {
            float y = valueToY(value);
            // The one Path is cleared before each line, otherwise every draw would also repaint
            // the earlier segments.
            path.rewind();
            path.moveTo(getPaddingLeft(), y);
            path.lineTo(getWidth() - getPaddingRight(), y);
            canvas.drawPath(path, dashedGridPaint);
            canvas.drawText(value + "%", getPaddingLeft() + textIndent, y - textIndent, labelPaint);
        }

        solidGridPaint.setColor(dimmed ? Color.parseColor("#509ed6") : AppUtils.getAttributeColor(getContext(), R.attr.headerTextColor));
        thresholdLabelPaint.setColor(dimmed ? Color.parseColor("#4d99ce") : AppUtils.getAttributeColor(getContext(), R.attr.headerTextColor));

        path.rewind();
        // The 85 percent guide uses its own solid paints so it stands apart from the dashed ones.
        float y85 = valueToY(85);
        path.moveTo(getPaddingLeft(), y85);
        path.lineTo(getWidth() - getPaddingRight(), y85);
        canvas.drawPath(path, solidGridPaint);
        canvas.drawText("85%", getPaddingLeft() + textIndent, y85 - textIndent, thresholdLabelPaint);

        graphLinePaint.setColor(dimmed ? Color.parseColor("#057ca5") : AppUtils.getAttributeColor(getContext(), R.attr.mockGraphLineColor));

        path.rewind();
        // Start at the leading 0 entry, which is index 0 at the left edge.
        path.moveTo(getPaddingLeft(), valueToY(0));

        // A length of 2 means one real value, which xForIndex would place at the right edge, so it
        // is centred instead: width 300 puts it at 150 plus the left padding.
        if (chartData.length == 2) {
            // Single data point: place it in the middle of the graph
            float x = getGraphWidth();
            path.lineTo(x/2+getPaddingLeft(), valueToY(chartData[1]));
        } else {
            // Other cases: line between every datapoint
            for (int i = 1; i < chartData.length; i++) {
                path.lineTo(xForIndex(i), valueToY(chartData[i]));
            }
        }
        canvas.drawPath(path, graphLinePaint);

        pointPaint.setColor(dimmed ? Color.parseColor("#67a1d2") : AppUtils.getAttributeColor(getContext(), R.attr.mockGraphElipseColor));

        // Dots mirror the line's placement and skip the origin, so it gets no dot.
        if (chartData.length == 2) {
            // Single data point: place it in the middle of the graph
            float x = getGraphWidth();
            canvas.drawCircle(x/2+getPaddingLeft(), valueToY(chartData[1]), circleRadius, pointPaint);
        } else {
            // Other cases: Dot on every data point
            for (int i = 1; i < chartData.length; i++) {
                canvas.drawCircle(xForIndex(i), valueToY(chartData[i]), circleRadius, pointPaint);
            }
        }
    }

    /**
     * [70, 90] becomes [0, 70, 90]. This does not call invalidate, so a view that has already
     * drawn keeps its old chart until something else requests a redraw.
     */
    public void setChartData(int[] percentages) {
        chartData = new int[percentages.length + 1];
        chartData[0] = 0;
        for (int i = 0; i <percentages.length; i++) {
            chartData[i+1] = percentages[i];
        }
    }
     /**
      * Besides swapping the background, invalidate is needed so onDraw runs again and applies the
      * colours for the new mode.
      */
     public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        if (dimmed) {
            setBackgroundResource(R.drawable.mock_test_graph_gradient_dimmed);
        } else {
            setBackgroundResource(R.drawable.mock_test_graph_gradient);
        }
        invalidate();
    }

}
