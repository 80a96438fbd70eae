/*
 * LinearLayout that paints a LabelPainter corner band over its children, which setLabelVisible
 * shows or hides.
 */
package com.lanrizo.theorytest.auxiliary.label;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LabeledLinearLayout extends LinearLayout {
    private LabelPainter label;

    public LabeledLinearLayout(Context context) {
        super(context);
        initLabel(context);
    }

    public LabeledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLabel(context);
    }

    public LabeledLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLabel(context);
    }

    /**
     * ViewGroups skip their own drawing by default; clearing the flag makes this layout take part
     * in drawing.
     */
    private void initLabel(Context context) {
        label = new LabelPainter(context);
        setWillNotDraw(false);
    }

    /**
     * The label is drawn after super.dispatchDraw so it covers the children instead of sitting
     * under them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        label.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * invalidate forces a redraw, so the change shows without waiting for another layout pass.
     */
    public void setLabelVisible(boolean visible)
    {
        this.label.setVisible(visible);
        invalidate();
    }
}
