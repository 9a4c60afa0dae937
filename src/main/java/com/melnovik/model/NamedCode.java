/*
 * Parcelable pairing of a display name with an integer code. The parcel holds the code before the
 * name, and the parcel constructor reads them in that same order. Changing the order on one side
 * only would put the data in the wrong fields.
 */
package com.melnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NamedCode implements Parcelable {

  public static final Parcelable.Creator<NamedCode> CREATOR = new Parcelable.Creator<NamedCode>() {
    public NamedCode createFromParcel(Parcel parcel) {
      return new NamedCode(parcel);
    }

    public NamedCode[] newArray(int size) {
      return new NamedCode[size];
    }
  };
  public String name;
  public int code;

  public NamedCode(String name, int code) {
    this.name = name;
    this.code = code;
  }

  public NamedCode(Parcel parcel) {
    code = parcel.readInt();
    name = parcel.readString();
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(code);
    parcel.writeString(name);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
