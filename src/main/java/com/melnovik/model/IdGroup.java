package com.melnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * A profile: its id, its name and the types of its triggers; triggerTypes is a raw HashSet, so
 * element types are not checked.
 */
public class IdGroup implements Parcelable {

  public static final Parcelable.Creator<IdGroup> CREATOR = new Parcelable.Creator<IdGroup>() {
    public IdGroup createFromParcel(Parcel parcel) {
      return new IdGroup(parcel);
    }

    public IdGroup[] newArray(int size) {
      return new IdGroup[size];
    }
  };
  public long id;
  public String name;
  public HashSet triggerTypes = new HashSet();

  public IdGroup() {
  }

  public IdGroup(long id) {
    this.id = id;
  }

  public IdGroup(long id, String name) {
    this.id = id;
    this.name = name;
  }

  public IdGroup(Parcel parcel) {
    id = parcel.readLong();
    name = parcel.readString();
    // Read as the tagged object array that writeToParcel writes, so each id is its own element
    Object[] idArray = parcel.readArray(IdGroup.class.getClassLoader());
    triggerTypes = new HashSet(Arrays.asList(idArray));
  }

  public IdGroup(String name) {
    this.name = name;
  }

  /**
   * Writes id, then name, then the set's elements in the set's iteration order.
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeLong(id);
    parcel.writeString(name);
    parcel.writeArray(triggerTypes.toArray());
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
