/*
 * Plain holder for an icon's drawable, label and package name.
 */
package com.melnovik.model;

import android.graphics.drawable.Drawable;

public class IconInfo {

  public String label;
  public String packageName;
  public Drawable icon;
}
