package com.dalletra.api.model;

/**
 * Model definition for GridVariantConfig.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the cawClientApi.
 * </p>
 *
 */
public final class GridVariantConfig extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private String name;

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
  public String getName() {
    // Reached only as an element of DeviceConfigResponse's list. name is the only field here that
    // is not a layout value, and it may be null.
    return name;
  }

  /**
   * @return value or {@code null} for none
   */
  public Float getWidgetFolderLabelSpacing() {
    // Same eight Float widget* fields as DeviceConfigResponse and GridVariantWidgetLayout, in
    // portrait and Landscape pairs. Each may be null independently of its twin.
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
   * The class has only getters, so this is the one member shown that can change a field.
   */
  public GridVariantConfig set(String fieldName, Object value) {
    return (GridVariantConfig) super.set(fieldName, value);
  }

  @Override
  public GridVariantConfig clone() {
    // The copy is typed as GridVariantConfig so callers need no cast.
    return (GridVariantConfig) super.clone();
  }

}
