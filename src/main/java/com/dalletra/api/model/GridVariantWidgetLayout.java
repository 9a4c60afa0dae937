package com.dalletra.api.model;

/**
 * Model definition for GridVariantWidgetLayout.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the cawClientApi.
 * </p>
 *
 */
public final class GridVariantWidgetLayout extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private String deviceName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private String gridName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private String launcherPackageName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private String manufacturer;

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
   * @param deviceName deviceName or {@code null} for none
   */
  public GridVariantWidgetLayout setDeviceName(String deviceName) {
    // This class is the body of addGridVariantWidgetLayout, which is answered with a
    // StatusResponse. Setters chain and return this, and null leaves a field empty.
    this.deviceName = deviceName;
    return this;
  }

  /**
   * @param gridName gridName or {@code null} for none
   */
  public GridVariantWidgetLayout setGridName(String gridName) {
    // gridName is the only field here with no counterpart in DeviceLauncherConfigSuggestion.
    this.gridName = gridName;
    return this;
  }

  /**
   * @param launcherPackageName launcherPackageName or {@code null} for none
   */
  public GridVariantWidgetLayout setLauncherPackageName(String launcherPackageName) {
    this.launcherPackageName = launcherPackageName;
    return this;
  }

  /**
   * @param manufacturer manufacturer or {@code null} for none
   */
  public GridVariantWidgetLayout setManufacturer(String manufacturer) {
    this.manufacturer = manufacturer;
    return this;
  }

  /**
   * @param widgetFolderLabelSpacing widgetFolderLabelSpacing or {@code null} for none
   */
  public GridVariantWidgetLayout setWidgetFolderLabelSpacing(Float widgetFolderLabelSpacing) {
    // The eight widget* fields match GridVariantConfig by name and Float type. Unlike
    // DeviceLauncherConfigSuggestion, there are no Integer padding* fields here.
    this.widgetFolderLabelSpacing = widgetFolderLabelSpacing;
    return this;
  }

  /**
   * @param widgetFolderLabelSpacingLandscape widgetFolderLabelSpacingLandscape or {@code null} for
   *          none
   */
  public GridVariantWidgetLayout setWidgetFolderLabelSpacingLandscape(
      Float widgetFolderLabelSpacingLandscape) {
    this.widgetFolderLabelSpacingLandscape = widgetFolderLabelSpacingLandscape;
    return this;
  }

  /**
   * @param widgetLabelTextSize widgetLabelTextSize or {@code null} for none
   */
  public GridVariantWidgetLayout setWidgetLabelTextSize(Float widgetLabelTextSize) {
    this.widgetLabelTextSize = widgetLabelTextSize;
    return this;
  }

  /**
   * @param widgetLabelTextSizeLandscape widgetLabelTextSizeLandscape or {@code null} for none
   */
  public GridVariantWidgetLayout setWidgetLabelTextSizeLandscape(Float widgetLabelTextSizeLandscape) {
    this.widgetLabelTextSizeLandscape = widgetLabelTextSizeLandscape;
    return this;
  }

  /**
   * @param widgetPaddingBottom widgetPaddingBottom or {@code null} for none
   */
  public GridVariantWidgetLayout setWidgetPaddingBottom(Float widgetPaddingBottom) {
    this.widgetPaddingBottom = widgetPaddingBottom;
    return this;
  }

  /**
   * @param widgetPaddingBottomLandscape widgetPaddingBottomLandscape or {@code null} for none
   */
  public GridVariantWidgetLayout setWidgetPaddingBottomLandscape(Float widgetPaddingBottomLandscape) {
    this.widgetPaddingBottomLandscape = widgetPaddingBottomLandscape;
    return this;
  }

  /**
   * @param widgetPaddingTop widgetPaddingTop or {@code null} for none
   */
  public GridVariantWidgetLayout setWidgetPaddingTop(Float widgetPaddingTop) {
    this.widgetPaddingTop = widgetPaddingTop;
    return this;
  }

  /**
   * @param widgetPaddingTopLandscape widgetPaddingTopLandscape or {@code null} for none
   */
  public GridVariantWidgetLayout setWidgetPaddingTopLandscape(Float widgetPaddingTopLandscape) {
    this.widgetPaddingTopLandscape = widgetPaddingTopLandscape;
    return this;
  }

  /**
   * Returns this model's type so it chains like the typed setters.
   */
  public GridVariantWidgetLayout set(String fieldName, Object value) {
    return (GridVariantWidgetLayout) super.set(fieldName, value);
  }

  @Override
  public GridVariantWidgetLayout clone() {
    // The copy is typed as GridVariantWidgetLayout, so it needs no cast.
    return (GridVariantWidgetLayout) super.clone();
  }

}
