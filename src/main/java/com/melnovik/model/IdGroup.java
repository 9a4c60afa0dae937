package com.melnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Groups a set of ids under one id and tag; ids is a raw HashSet, so element types are not
 * checked.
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
  public String tag;
  public HashSet ids = new HashSet();

  public IdGroup() {
  }

  public IdGroup(long id) {
    this.id = id;
  }

  public IdGroup(long id, String tag) {
    this.id = id;
    this.tag = tag;
  }

  public IdGroup(Parcel parcel) {
    id = parcel.readLong();
    tag = parcel.readString();
    // Read as the tagged object array that writeToParcel writes, so each id is its own element
    Object[] idArray = parcel.readArray(IdGroup.class.getClassLoader());
    ids = new HashSet(Arrays.asList(idArray));
  }

  public IdGroup(String tag) {
    this.tag = tag;
  }

  /**
   * Writes id, then tag, then the set's elements in the set's iteration order.
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeLong(id);
    parcel.writeString(tag);
    parcel.writeArray(ids.toArray());
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
