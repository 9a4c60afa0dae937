/*
 * Factory methods for the app's animation curves, one for the panels' slide and one for the toggle
 * arrow's rotation. Each call returns a new interpolator instance.
 */
package com.melnovik.util;

import android.animation.TimeInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

public class Interpolators {

    /**
     * Material curve for the panels sliding in and out.
     */
    public static TimeInterpolator createInterpolator() {
        return new FastOutSlowInInterpolator();
    }

    /**
     * Even ease in and out, for the short rotation of the toggle arrow.
     */
    public static TimeInterpolator createSmoothInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }
}
