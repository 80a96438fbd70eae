package com.lanrizo.theorytest.auxiliary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that only moves forward, one page at a time, through showNextPage; swiping is
 * ignored, so an earlier page cannot be brought back.
 */
public class OneWayViewPager extends ViewPager {

    public OneWayViewPager(Context context) {
        super(context);
    }

    public OneWayViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showNextPage() {
        setCurrentItem(getCurrentItem() + 1, true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
