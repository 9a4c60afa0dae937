/*
 * Checks that WizardViewPager's Scroller, read from ViewPager's private mScroller field,
 * disregards the requested duration: a 500 px scroll asked for 250 ms reports 700.
 */
package com.melnovik.views;

import android.widget.Scroller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WizardViewPagerTest {

    @Test
    public void everyPageScrollTakesSevenHundredMilliseconds() {
        WizardViewPager pager = new WizardViewPager(RuntimeEnvironment.getApplication());
        Scroller scroller = ReflectionHelpers.getField(pager, "mScroller");
        // Any duration passed here should come out as 700.
        scroller.startScroll(0, 0, 500, 0, 250);
        assertEquals(700, scroller.getDuration());
    }
}
