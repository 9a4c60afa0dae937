/*
 * Lists three constraint modes (0, 1 and 2) and maps a mode to a string resource id found by a
 * name that ends in the mode number.
 */
package com.melnovik.model;

import android.content.Context;

import com.melnovik.util.AndroidUtils;

public class CombinedTriggerConstraints {

  public static int MODE_FIRST = 0;
  public static int MODE_SECOND = 1;
  public static int MODE_THIRD = 2;

  public static int[] MODES = {
    MODE_FIRST,
    MODE_SECOND,
    MODE_THIRD
  };

  public static int getCombinedConstraint(Context context, int mode) {
    // E.g. mode 2 looks up the resource named combined_trigger_constraint_2.
    return AndroidUtils.getStringResId(context, "combined_trigger_constraint_" + mode);
  }
}
