package com.lanrizo.theorytest.auxiliary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager of the question screens, with smooth one-page steps for their Previous and Next
 * buttons. Swiping works as in any ViewPager.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showNextPage() {
        setCurrentItem(getCurrentItem() + 1, true);
    }

    public void showPreviousPage() {
        setCurrentItem(getCurrentItem() - 1, true);
    }
}
