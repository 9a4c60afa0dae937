/*
 * Integer clamping helper. For example, clamp(15, 0, 10) gives 10 and clamp(5, 8, 3) gives 8.
 */
package com.melnovik.util;

public class MathUtils {

    /**
     * Limits value to [min, max]. When max is below min (a folder larger than the room it is
     * placed in), min wins.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
