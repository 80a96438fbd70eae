/*
 * Fills the view with a translucent dark background and draws up to a requested number of white
 * flag icons in a row along the bottom. On the first layout, the flag size is set to the padded
 * height, the number of flags that fit in the padded width is found, and the leftover width is
 * spread evenly into the gaps, which yields one centre x per slot. onDraw reads those cached slot
 * positions, so it depends on that first layout having run. addFlag and setNumberOfFlagsToShow
 * change the count and trigger a redraw.
 */
package com.lanrizo.hptlibrary.actualtest;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.lanrizo.hptlibrary.R;

public class FlagsView extends View {

    /**
     * Centre x of each slot that fits, filled once on the first layout; its length caps how many
     * flags can appear.
     */
    private float[] flagPositions;
    /**
     * May be larger than the number of slots; onDraw draws only min(count, slots).
     */
    private int numberOfFlagsToShow = 0;
    private float flagRadius;
    private float flagSize;
    /**
     * Tinted white, and its bounds are set at layout to a flagSize square anchored at the origin,
     * so it must be translated to be placed.
     */
    public VectorDrawableCompat flagDrawable;
    private int backgroundColor;
    private boolean laidOut = false;

    public FlagsView(Context context) {
        super(context);
        initView();
    }

    public FlagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FlagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public int getNumberOfFlagsToShow() {
        return numberOfFlagsToShow;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // fill with background color
        canvas.drawColor(backgroundColor);

        // translate to bottom
        float y = getHeight() - getPaddingBottom() - flagRadius;

        // the smaller one between 'number of flag to show' & 'number of flags drawable'
        int numberOfFlagsToDraw = Math.min(numberOfFlagsToShow, flagPositions.length);

        // draw flags
        for (int i = 0; i < numberOfFlagsToDraw; i++) {
            float x = flagPositions[i];

            // Shifts the origin so the square's centre lands on (x, y), with y being the flag's
            // vertical centre above the bottom padding.
            canvas.translate(x - flagRadius, y - flagRadius);
            flagDrawable.draw(canvas);
            // Undoes the shift so every iteration starts from the same canvas origin.
            canvas.translate(-(x - flagRadius), -(y - flagRadius));
        }
    }

    /**
     * Any value is accepted; negative values draw nothing, because the loop bound is then below
     * zero.
     */
    public void setNumberOfFlagsToShow(int numberOfFlagsToShow) {
        this.numberOfFlagsToShow = numberOfFlagsToShow;
        invalidate();
    }

    private void initView() {
        // cache background color
        backgroundColor = Color.parseColor("#67000000");

        // load flag & tint to white
        flagDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_flag_official, null);
        flagDrawable.setTint(Color.WHITE);

        // calculate flag's size & position
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // this has happened before, do nothing
                if (laidOut) return;

                // Set before the computation, so later resizes keep the positions from the first
                // layout.
                laidOut = true;

                // calculate available width
                int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

                // The flag is square and as tall as the padded height.
                flagSize = availableHeight;
                flagRadius = flagSize / 2f;

                // setup flag size
                flagDrawable.setBounds(0, 0, (int) flagSize, (int) flagSize);

                // calculate spacing between flag; no padded height or width leaves no slots
                int numberOfFits = flagSize > 0 ? Math.max(0, (int) (availableWidth / flagSize)) : 0;
                // Example: with an available width of 530 and flagSize 100, five flags fit and dx
                // = (530 - 500) / 6 = 5. The centres are then 55, 160, 265, 370 and 475, leaving a
                // 5-pixel gap at each end. With no fits, dx is the whole width and the array is
                // empty.
                float dx = (availableWidth - numberOfFits * flagSize) / (numberOfFits + 1);

                // prepare array for flag positions
                flagPositions = new float[numberOfFits];

                // find center position of flag
                float currentX = getPaddingLeft() + dx;
                // Each step moves one flag width plus one gap to the right: currentX is the slot's
                // left edge, and the stored value is its centre.
                for (int i = 0; i < numberOfFits; i++) {
                    flagPositions[i] = currentX + flagRadius;
                    currentX = flagPositions[i] + flagRadius + dx;
                }
            }
        });
    }

    /**
     * Unbounded: counts beyond the number of slots are kept but not drawn.
     */
    public void addFlag() {
        numberOfFlagsToShow = numberOfFlagsToShow + 1;
        invalidate();
    }
}
