package com.melnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A configured Wi-Fi network: its network id and its SSID.
 */
public class ApnItem implements Parcelable {

  public static final Parcelable.Creator<ApnItem> CREATOR = new Parcelable.Creator<ApnItem>() {
    public ApnItem createFromParcel(Parcel parcel) {
      return new ApnItem(parcel.readInt(), parcel.readString());
    }

    public ApnItem[] newArray(int size) {
      return new ApnItem[size];
    }
  };
  public int networkId;
  public String name;

  public ApnItem(int networkId, String name) {
    this.networkId = networkId;
    this.name = name;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(networkId);
    dest.writeString(name);
  }
}
