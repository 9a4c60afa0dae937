/*
 * Plain holder for one app's package, class name, label and icon.
 */
package com.melnovik.model;

import android.graphics.drawable.Drawable;

public class AppEntry {

  public String packageName;
  public String className;
  public String label;
  public Drawable icon;
}
