/*
 * Device-specific layout settings built from a DeviceConfigResponse. They hold portrait and
 * landscape paddings, widget label text sizes, folder-label spacing and widget paddings for both
 * orientations, and a list of per-grid-variant styles. The response constructor copies each value
 * field by field and turns each GridVariantConfig into an ElementStyle in list order. The
 * no-argument constructor sets enabled to true and leaves every number at zero and the style list
 * empty.
 */
package com.melnovik.model;

import java.util.ArrayList;

import com.dalletra.api.model.DeviceConfigResponse;
import com.dalletra.api.model.GridVariantConfig;

public class TriggerSettings {

  /**
   * The only final field, fixed once per instance: the response's availability flag, or true from
   * the no-argument constructor.
   */
  public final Boolean enabled;

  public int paddingLeft;
  public int paddingTop;
  public int paddingRight;
  public int paddingBottom;
  public int paddingRightLandscape;
  public int paddingTopLandscape;
  public int paddingBottomLandscape;
  public float widgetFolderLabelSpacing;
  public float widgetPaddingTop;
  public float widgetPaddingBottom;
  public float widgetLabelTextSizeLandscape;
  public float widgetFolderLabelSpacingLandscape;
  public float widgetPaddingTopLandscape;
  public float widgetPaddingBottomLandscape;
  public float widgetLabelTextSize;
  public int paddingLeftLandscape;

  public ArrayList<ElementStyle> elements = new ArrayList<>();

  /**
   * Screen paddings are kept as ints and the widget sizes as floats, copied unchanged from the
   * response's getters.
   */
  public TriggerSettings(DeviceConfigResponse response) {
    this.enabled = response.getDeviceSpecificConfigAvailable();
    this.paddingLeft = response.getPaddingLeft();
    this.paddingRight = response.getPaddingRight();
    this.paddingTop = response.getPaddingTop();
    this.paddingBottom = response.getPaddingBottom();
    this.paddingLeftLandscape = response.getPaddingLeftLandscape();
    this.paddingRightLandscape = response.getPaddingRightLandscape();
    this.paddingTopLandscape = response.getPaddingTopLandscape();
    this.paddingBottomLandscape = response.getPaddingBottomLandscape();
    this.widgetLabelTextSize = response.getWidgetLabelTextSize();
    this.widgetFolderLabelSpacing = response.getWidgetFolderLabelSpacing();
    this.widgetPaddingTop = response.getWidgetPaddingTop();
    this.widgetPaddingBottom = response.getWidgetPaddingBottom();
    this.widgetLabelTextSizeLandscape = response.getWidgetLabelTextSizeLandscape();
    this.widgetFolderLabelSpacingLandscape = response.getWidgetFolderLabelSpacingLandscape();
    this.widgetPaddingTopLandscape = response.getWidgetPaddingTopLandscape();
    this.widgetPaddingBottomLandscape = response.getWidgetPaddingBottomLandscape();
    // A null variant list leaves elements empty instead of failing, and each entry becomes one
    // ElementStyle in the same order.
    if (response.getGridVariantConfigList() != null) {
      for (GridVariantConfig gridVariantConfig: response.getGridVariantConfigList()) {
        this.elements.add(new ElementStyle(gridVariantConfig));
      }
    }
  }

  /**
   * Only enabled is set; paddings and sizes keep Java's zero defaults and elements stays empty.
   */
  public TriggerSettings() {
    this.enabled = true;
  }

  /**
   * One grid variant's name, with its widget label text size, folder-label spacing and top and
   * bottom padding for both portrait and landscape.
   */
  public static class ElementStyle {
    public String name;
    public float widgetLabelTextSize;
    public float widgetFolderLabelSpacing;
    public float widgetPaddingTop;
    public float widgetPaddingBottom;
    public float widgetLabelTextSizeLandscape;
    public float widgetFolderLabelSpacingLandscape;
    public float widgetPaddingTopLandscape;
    public float widgetPaddingBottomLandscape;

    /**
     * Copies the variant's name and its eight sizes one for one; no value is scaled or checked.
     */
    public ElementStyle(GridVariantConfig gridVariantConfig) {
      this.name = gridVariantConfig.getName();
      this.widgetLabelTextSize = gridVariantConfig.getWidgetLabelTextSize();
      this.widgetFolderLabelSpacing = gridVariantConfig.getWidgetFolderLabelSpacing();
      this.widgetPaddingTop = gridVariantConfig.getWidgetPaddingTop();
      this.widgetPaddingBottom = gridVariantConfig.getWidgetPaddingBottom();
      this.widgetLabelTextSizeLandscape = gridVariantConfig.getWidgetLabelTextSizeLandscape();
      this.widgetFolderLabelSpacingLandscape = gridVariantConfig.getWidgetFolderLabelSpacingLandscape();
      this.widgetPaddingTopLandscape = gridVariantConfig.getWidgetPaddingTopLandscape();
      this.widgetPaddingBottomLandscape = gridVariantConfig.getWidgetPaddingBottomLandscape();
    }

    /**
     * Leaves name null and every size at zero.
     */
    public ElementStyle() {
    }
  }
}
