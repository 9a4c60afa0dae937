/*
 * Mutable pair of integer width and height, set together by the constructor.
 */
package com.melnovik.model;

public class Dimension {

  public int width;
  public int height;

  public Dimension(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
