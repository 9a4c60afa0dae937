package com.dalletra.api.model;

import java.util.List;

/**
 * Model definition for DeviceConfigResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the cawClientApi.
 * </p>
 *
 */
public final class DeviceConfigResponse extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Boolean deviceSpecificConfigAvailable;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Integer errorCode;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private List<GridVariantConfig> gridVariantConfigList;
  static {
    // Refers to the list element class statically.
    com.google.api.client.util.Data.nullOf(GridVariantConfig.class);
  }

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private String msg;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Integer paddingBottom;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Integer paddingBottomLandscape;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Integer paddingLeft;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Integer paddingLeftLandscape;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Integer paddingRight;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Integer paddingRightLandscape;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Integer paddingTop;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Integer paddingTopLandscape;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Boolean success;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Float widgetFolderLabelSpacing;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Float widgetFolderLabelSpacingLandscape;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Float widgetLabelTextSize;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Float widgetLabelTextSizeLandscape;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Float widgetPaddingBottom;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Float widgetPaddingBottomLandscape;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Float widgetPaddingTop;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Float widgetPaddingTopLandscape;

  /**
   * @return value or {@code null} for none
   */
  public Boolean getDeviceSpecificConfigAvailable() {
    // Stays null when the reply omits it. Test it with Boolean.TRUE.equals(...) rather than by
    // unboxing.
    return deviceSpecificConfigAvailable;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<GridVariantConfig> getGridVariantConfigList() {
    // Null when the reply has no list, not an empty list. The field itself is returned, so
    // changing the list changes this response. Each element is a GridVariantConfig.
    return gridVariantConfigList;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getPaddingBottom() {
    // The Integer padding getters return null for missing values, and unboxing such a value into
    // an int throws NullPointerException.
    return paddingBottom;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getPaddingBottomLandscape() {
    // Each portrait value has a Landscape twin, and either one may be null on its own.
    return paddingBottomLandscape;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getPaddingLeft() {
    return paddingLeft;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getPaddingLeftLandscape() {
    return paddingLeftLandscape;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getPaddingRight() {
    return paddingRight;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getPaddingRightLandscape() {
    return paddingRightLandscape;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getPaddingTop() {
    return paddingTop;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getPaddingTopLandscape() {
    return paddingTopLandscape;
  }

  /**
   * @return value or {@code null} for none
   */
  public Float getWidgetFolderLabelSpacing() {
    // These eight Float widget* values share names and type with the fields of each
    // GridVariantConfig entry. The padding* values exist only at this top level.
    return widgetFolderLabelSpacing;
  }

  /**
   * @return value or {@code null} for none
   */
  public Float getWidgetFolderLabelSpacingLandscape() {
    return widgetFolderLabelSpacingLandscape;
  }

  /**
   * @return value or {@code null} for none
   */
  public Float getWidgetLabelTextSize() {
    return widgetLabelTextSize;
  }

  /**
   * @return value or {@code null} for none
   */
  public Float getWidgetLabelTextSizeLandscape() {
    return widgetLabelTextSizeLandscape;
  }

  /**
   * @return value or {@code null} for none
   */
  public Float getWidgetPaddingBottom() {
    return widgetPaddingBottom;
  }

  /**
   * @return value or {@code null} for none
   */
  public Float getWidgetPaddingBottomLandscape() {
    return widgetPaddingBottomLandscape;
  }

  /**
   * @return value or {@code null} for none
   */
  public Float getWidgetPaddingTop() {
    return widgetPaddingTop;
  }

  /**
   * @return value or {@code null} for none
   */
  public Float getWidgetPaddingTopLandscape() {
    return widgetPaddingTopLandscape;
  }

  /**
   * Returns DeviceConfigResponse so calls chain without a cast.
   */
  public DeviceConfigResponse set(String fieldName, Object value) {
    return (DeviceConfigResponse) super.set(fieldName, value);
  }

  @Override
  public DeviceConfigResponse clone() {
    // The copy is typed as DeviceConfigResponse.
    return (DeviceConfigResponse) super.clone();
  }

}
