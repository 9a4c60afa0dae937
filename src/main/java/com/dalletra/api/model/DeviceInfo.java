package com.dalletra.api.model;

/**
 * Model definition for DeviceInfo.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the cawClientApi.
 * </p>
 *
 */
public final class DeviceInfo extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Integer androidVersion;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Float density;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private String deviceName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Integer displayHeight;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Integer displayWidth;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private String launcherPackageName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private String manufacturer;

  /**
   * @param androidVersion androidVersion or {@code null} for none
   */
  public DeviceInfo setAndroidVersion(Integer androidVersion) {
    // This class is the body of getDeviceConfig. Setters chain and return this, and any field left
    // unset stays null rather than 0.
    this.androidVersion = androidVersion;
    return this;
  }

  /**
   * @param density density or {@code null} for none
   */
  public DeviceInfo setDensity(Float density) {
    // density is a Float, while displayWidth and displayHeight are Integer.
    this.density = density;
    return this;
  }

  /**
   * @param deviceName deviceName or {@code null} for none
   */
  public DeviceInfo setDeviceName(String deviceName) {
    this.deviceName = deviceName;
    return this;
  }

  /**
   * @param displayHeight displayHeight or {@code null} for none
   */
  public DeviceInfo setDisplayHeight(Integer displayHeight) {
    this.displayHeight = displayHeight;
    return this;
  }

  /**
   * @param displayWidth displayWidth or {@code null} for none
   */
  public DeviceInfo setDisplayWidth(Integer displayWidth) {
    this.displayWidth = displayWidth;
    return this;
  }

  /**
   * @param launcherPackageName launcherPackageName or {@code null} for none
   */
  public DeviceInfo setLauncherPackageName(String launcherPackageName) {
    this.launcherPackageName = launcherPackageName;
    return this;
  }

  /**
   * @param manufacturer manufacturer or {@code null} for none
   */
  public DeviceInfo setManufacturer(String manufacturer) {
    this.manufacturer = manufacturer;
    return this;
  }

  /**
   * Returns DeviceInfo so it chains like the typed setters.
   */
  public DeviceInfo set(String fieldName, Object value) {
    return (DeviceInfo) super.set(fieldName, value);
  }

  @Override
  public DeviceInfo clone() {
    return (DeviceInfo) super.clone();
  }

}
