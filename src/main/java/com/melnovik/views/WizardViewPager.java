package com.melnovik.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Customized ViewPager that implements a fixed scroll duration of 700ms
 */
public class WizardViewPager extends ViewPager {
    private final int scrollDuration = 700;

    public WizardViewPager(final Context context) {
        this(context, null);
    }

    public WizardViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Replaces the pager's scroller by reflection: the interpolator is read from field "sInterpolator" and
        // the new scroller is written into field "mScroller". Any reflection failure is swallowed, so the
        // pager keeps its default scroller and timing.
        try {
            final Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            final Field interpolator;
            interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            // get(null) only succeeds if "sInterpolator" is a static field; otherwise the exception is caught
            // and nothing is replaced.
            Scroller scroller = new FixedDurationScroller(getContext(), (Interpolator) interpolator.get(null));
            mScroller.set(this, scroller);
        } catch (final Exception ignored) {
        }
    }

    /**
     * Custom scroller implementation that supports fixed scroll duration
     */
    public class FixedDurationScroller extends Scroller {
        public FixedDurationScroller(final Context context, final Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * The requested duration is ignored; every scroll lasts scrollDuration, which is 700 ms.
         */
        @Override
        public void startScroll(final int startX, final int startY, final int dx, final int dy, final int duration) {
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }

        @Override
        public void startScroll(final int startX, final int startY, final int dx, final int dy) {
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }
    }
}
