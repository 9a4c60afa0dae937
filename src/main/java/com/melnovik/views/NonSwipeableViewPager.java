/*
 * A ViewPager that itself declines every touch event.
 */
package com.melnovik.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that takes no swipe gestures, so only its owner's setCurrentItem calls move it. Its
 * pages still get their touches.
 */
public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Returning false on the down event also hands the rest of that gesture to the parent.
        return false;
    }
}
