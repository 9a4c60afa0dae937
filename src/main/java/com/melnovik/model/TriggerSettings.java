package com.melnovik.model;

import java.util.ArrayList;

import com.dalletra.api.model.DeviceConfigResponse;
import com.dalletra.api.model.GridVariantConfig;

/**
 * Layout settings read from a device config response. The getter assigned to each field in the
 * constructor is the reliable guide to where its value comes from.
 */
public class TriggerSettings {

  public final Boolean enabled;

  public int state;
  public int kind;
  public int mode;
  public int color;
  public int width;
  public int height;
  public int alpha;
  public float paddingTop;
  public float marginLeft;
  public float marginRight;
  public float paddingBottom;
  public float cornerRadius;
  public float strokeWidth;
  public float elevation;
  public float textSize;
  public int shape;

  public ArrayList<ElementStyle> elements = new ArrayList<>();

  public TriggerSettings(DeviceConfigResponse response) {
    this.enabled = response.getDeviceSpecificConfigAvailable();
    this.state = response.getPaddingLeft();
    this.mode = response.getPaddingRight();
    this.kind = response.getPaddingTop();
    this.color = response.getPaddingBottom();
    this.shape = response.getPaddingLeftLandscape();
    this.width = response.getPaddingRightLandscape();
    this.height = response.getPaddingTopLandscape();
    this.alpha = response.getPaddingBottomLandscape();
    this.textSize = response.getWidgetLabelTextSize();
    this.paddingTop = response.getWidgetFolderLabelSpacing();
    this.marginLeft = response.getWidgetPaddingTop();
    this.marginRight = response.getWidgetPaddingBottom();
    this.paddingBottom = response.getWidgetLabelTextSizeLandscape();
    this.cornerRadius = response.getWidgetFolderLabelSpacingLandscape();
    this.strokeWidth = response.getWidgetPaddingTopLandscape();
    this.elevation = response.getWidgetPaddingBottomLandscape();
    // A missing variant list leaves elements empty rather than null, so callers can iterate it
    // without a check.
    if (response.getGridVariantConfigList() != null) {
      for (GridVariantConfig gridVariantConfig: response.getGridVariantConfigList()) {
        this.elements.add(new ElementStyle(gridVariantConfig));
      }
    }
  }

  /**
   * Default settings: enabled is true, every number is zero and elements is empty.
   */
  public TriggerSettings() {
    this.enabled = true;
  }

  /**
   * One style per grid variant, added in the order the response lists them.
   */
  public static class ElementStyle {
    public String text;
    public float x;
    public float y;
    public float boxWidth;
    public float boxHeight;
    public float rotation;
    public float scale;
    public float opacity;
    public float depth;

    public ElementStyle(GridVariantConfig gridVariantConfig) {
      this.text = gridVariantConfig.getName();
      this.x = gridVariantConfig.getWidgetLabelTextSize();
      this.y = gridVariantConfig.getWidgetFolderLabelSpacing();
      this.boxWidth = gridVariantConfig.getWidgetPaddingTop();
      this.boxHeight = gridVariantConfig.getWidgetPaddingBottom();
      this.rotation = gridVariantConfig.getWidgetLabelTextSizeLandscape();
      this.scale = gridVariantConfig.getWidgetFolderLabelSpacingLandscape();
      this.opacity = gridVariantConfig.getWidgetPaddingTopLandscape();
      this.depth = gridVariantConfig.getWidgetPaddingBottomLandscape();
    }

    public ElementStyle() {
    }
  }
}
