/*
 * Makes the pager take over a touch gesture once the finger has moved more than 50 pixels
 * horizontally, in either direction, from where it went down. It keeps every capture the base
 * pager already decides on. touchStartX is set on each ACTION_DOWN and compared on each
 * ACTION_MOVE.
 */
package com.melnovik.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollableViewPager extends ViewPager {

    private float touchStartX;

    public ScrollableViewPager(final Context context) {
        super(context);
    }

    public ScrollableViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        boolean captureTouch = super.onInterceptTouchEvent(ev);
        final float eventX = ev.getX();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = eventX;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: down at x=100 and a move to x=151 gives 51, so the gesture is captured;
                // a move to x=150 gives exactly 50 and is not.
                if (Math.abs(eventX - touchStartX) > 50) {
                    captureTouch = true;
                }
                break;
        }
        return captureTouch;
    }
}
