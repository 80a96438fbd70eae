/*
 * Styles its children once, when inflation ends, so only the RadioButtons declared in the layout
 * become segments.
 */
package com.lanrizo.theorytest.auxiliary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.graphics.ColorUtils;

/**
 * A RadioGroup drawn as a segmented control: each RadioButton becomes a segment bordered in its
 * text colour, and the checked one is filled with a light shade of it.
 */
public class SegmentedGroup extends RadioGroup {

    public SegmentedGroup(Context context) {
        super(context);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // One dp in whole pixels, at least 1: a density of 2.75 gives a 2-pixel border.
        int stroke = Math.max(1, (int) getResources().getDisplayMetrics().density);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof RadioButton)) {
                continue;
            }
            RadioButton button = (RadioButton) child;
            // The colour is read once, so a later text colour change does not restyle the segment.
            int color = button.getCurrentTextColor();
            GradientDrawable checked = new GradientDrawable();
            // An alpha of 64 out of 255 tints the checked segment at about a quarter strength.
            checked.setColor(ColorUtils.setAlphaComponent(color, 64));
            checked.setStroke(stroke, color);
            GradientDrawable unchecked = new GradientDrawable();
            unchecked.setColor(Color.TRANSPARENT);
            unchecked.setStroke(stroke, color);
            StateListDrawable background = new StateListDrawable();
            // StateListDrawable uses the first state that matches. The empty state set matches
            // every state, so it must be added last.
            background.addState(new int[]{android.R.attr.state_checked}, checked);
            background.addState(new int[]{}, unchecked);
            button.setBackground(background);
            // Removes the radio circle so only the bordered segment shows, with its text centred.
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
        }
    }
}
