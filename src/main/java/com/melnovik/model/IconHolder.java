/*
 * Pairs an icon drawable with an enabled flag; both fields stay mutable.
 */
package com.melnovik.model;

import android.graphics.drawable.Drawable;

public class IconHolder {
  public Drawable icon;
  public boolean enabled;

  public IconHolder(Drawable icon, boolean enabled) {
    this.icon = icon;
    this.enabled = enabled;
  }
}
