/*
 * Draws one diagonal band across the top-left corner of a host view in the accent colour, as a
 * corner label. The geometry is computed once from screen density when the painter is built. The
 * host layouts call draw after their children so the band sits on top, and setVisible lets them
 * hide it.
 */
package com.lanrizo.theorytest.auxiliary.label;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.lanrizo.theorytest.pcv.full.R;

public class LabelPainter {
    private Context context;
    private Paint paint;
    private Path path;
    private float startX, startY, endX, endY;
    private int inset, strokeWidth;
    private boolean visible;

    public LabelPainter(Context context) {
        visible = true;
        init(context);
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    private void init(Context context)
    {
        this.context = context;

        // The dp sizes are converted to whole pixels. At density 2, inset becomes 36 and
        // strokeWidth becomes 20, so gap is 36 + 10 = 46.
        inset = dpToPx(18f);
        strokeWidth = dpToPx(10f);

        // Adding half the stroke width keeps the band's inner edge inset pixels from the corner.
        // The line runs from (0, gap) to (gap, 0) at 45 degrees.
        int gap = inset + strokeWidth/2;

        startX = 0;
        startY = gap;

        endX = gap;
        endY = 0;

        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // SQUARE caps extend each end by half the stroke width, pushing the band past both edges
        // of the view.
        paint.setStrokeCap(Paint.Cap.SQUARE);

        path = new Path();
        path.reset();

        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        paint.setStrokeWidth(strokeWidth);
    }

    private int dpToPx(float value) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 18dp at density 1.5 gives 27.5, and adding 0.5 before truncation gives 28.
        return (int) (value * metrics.density + 0.5f); // 0.5f rounds to the nearest pixel
    }

    /**
     * The path is reset on every call so repeated draws do not pile up segments. Being protected,
     * it is reachable from the layouts in this package.
     */
    protected void draw(Canvas canvas) {
        if (!visible) return;
        path.reset();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        canvas.drawPath(path, paint);
    }
}
