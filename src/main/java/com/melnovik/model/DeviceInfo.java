package com.melnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A paired Bluetooth device: its name and its hardware address.
 */
public class DeviceInfo implements Parcelable {

  public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
    public DeviceInfo createFromParcel(Parcel parcel) {
      return new DeviceInfo(parcel.readString(), parcel.readString());
    }

    public DeviceInfo[] newArray(int size) {
      return new DeviceInfo[size];
    }
  };
  public String name;
  public String address;

  public DeviceInfo(String name, String address) {
    this.name = name;
    this.address = address;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(address);
  }
}
