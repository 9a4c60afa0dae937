package com.dalletra.api.model;

/**
 * Model definition for DeviceLauncherConfigSuggestion.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the cawClientApi.
 * </p>
 *
 */
public final class DeviceLauncherConfigSuggestion extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private String deviceName;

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
  public DeviceLauncherConfigSuggestion setDeviceName(String deviceName) {
    // Every setter returns this, so a suggestion can be filled in one chain, e.g. new
    // DeviceLauncherConfigSuggestion().setManufacturer(m).setDeviceName(d).setPaddingTop(8).
    // Passing null leaves the field empty rather than zero.
    this.deviceName = deviceName;
    return this;
  }

  /**
   * @param launcherPackageName launcherPackageName or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setLauncherPackageName(String launcherPackageName) {
    this.launcherPackageName = launcherPackageName;
    return this;
  }

  /**
   * @param manufacturer manufacturer or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setManufacturer(String manufacturer) {
    // deviceName, launcherPackageName and manufacturer also appear under the same names in
    // DeviceInfo and GridVariantWidgetLayout.
    this.manufacturer = manufacturer;
    return this;
  }

  /**
   * @param paddingBottom paddingBottom or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setPaddingBottom(Integer paddingBottom) {
    // The padding* fields are Integer while the widgetPadding* fields are Float.
    // DeviceConfigResponse declares the same names with the same types, so keep each type as it
    // is.
    this.paddingBottom = paddingBottom;
    return this;
  }

  /**
   * @param paddingBottomLandscape paddingBottomLandscape or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setPaddingBottomLandscape(Integer paddingBottomLandscape) {
    // Each portrait value has a Landscape twin. Setting only one of the pair leaves the other
    // null, and that orientation then carries no value for it.
    this.paddingBottomLandscape = paddingBottomLandscape;
    return this;
  }

  /**
   * @param paddingLeft paddingLeft or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setPaddingLeft(Integer paddingLeft) {
    this.paddingLeft = paddingLeft;
    return this;
  }

  /**
   * @param paddingLeftLandscape paddingLeftLandscape or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setPaddingLeftLandscape(Integer paddingLeftLandscape) {
    this.paddingLeftLandscape = paddingLeftLandscape;
    return this;
  }

  /**
   * @param paddingRight paddingRight or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setPaddingRight(Integer paddingRight) {
    this.paddingRight = paddingRight;
    return this;
  }

  /**
   * @param paddingRightLandscape paddingRightLandscape or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setPaddingRightLandscape(Integer paddingRightLandscape) {
    this.paddingRightLandscape = paddingRightLandscape;
    return this;
  }

  /**
   * @param paddingTop paddingTop or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setPaddingTop(Integer paddingTop) {
    this.paddingTop = paddingTop;
    return this;
  }

  /**
   * @param paddingTopLandscape paddingTopLandscape or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setPaddingTopLandscape(Integer paddingTopLandscape) {
    this.paddingTopLandscape = paddingTopLandscape;
    return this;
  }

  /**
   * @param widgetFolderLabelSpacing widgetFolderLabelSpacing or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setWidgetFolderLabelSpacing(Float widgetFolderLabelSpacing) {
    // From here on, the eight widget* fields match GridVariantConfig and GridVariantWidgetLayout
    // by name and Float type.
    this.widgetFolderLabelSpacing = widgetFolderLabelSpacing;
    return this;
  }

  /**
   * @param widgetFolderLabelSpacingLandscape widgetFolderLabelSpacingLandscape or {@code null} for
   *          none
   */
  public DeviceLauncherConfigSuggestion setWidgetFolderLabelSpacingLandscape(
      Float widgetFolderLabelSpacingLandscape) {
    this.widgetFolderLabelSpacingLandscape = widgetFolderLabelSpacingLandscape;
    return this;
  }

  /**
   * @param widgetLabelTextSize widgetLabelTextSize or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setWidgetLabelTextSize(Float widgetLabelTextSize) {
    this.widgetLabelTextSize = widgetLabelTextSize;
    return this;
  }

  /**
   * @param widgetLabelTextSizeLandscape widgetLabelTextSizeLandscape or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setWidgetLabelTextSizeLandscape(Float widgetLabelTextSizeLandscape) {
    this.widgetLabelTextSizeLandscape = widgetLabelTextSizeLandscape;
    return this;
  }

  /**
   * @param widgetPaddingBottom widgetPaddingBottom or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setWidgetPaddingBottom(Float widgetPaddingBottom) {
    this.widgetPaddingBottom = widgetPaddingBottom;
    return this;
  }

  /**
   * @param widgetPaddingBottomLandscape widgetPaddingBottomLandscape or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setWidgetPaddingBottomLandscape(Float widgetPaddingBottomLandscape) {
    this.widgetPaddingBottomLandscape = widgetPaddingBottomLandscape;
    return this;
  }

  /**
   * @param widgetPaddingTop widgetPaddingTop or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setWidgetPaddingTop(Float widgetPaddingTop) {
    this.widgetPaddingTop = widgetPaddingTop;
    return this;
  }

  /**
   * @param widgetPaddingTopLandscape widgetPaddingTopLandscape or {@code null} for none
   */
  public DeviceLauncherConfigSuggestion setWidgetPaddingTopLandscape(Float widgetPaddingTopLandscape) {
    this.widgetPaddingTopLandscape = widgetPaddingTopLandscape;
    return this;
  }

  /**
   * Returns this model's type so it chains like the typed setters.
   */
  public DeviceLauncherConfigSuggestion set(String fieldName, Object value) {
    return (DeviceLauncherConfigSuggestion) super.set(fieldName, value);
  }

  @Override
  public DeviceLauncherConfigSuggestion clone() {
    // The copy keeps the model type, so it can be changed further without a cast.
    return (DeviceLauncherConfigSuggestion) super.clone();
  }

}
