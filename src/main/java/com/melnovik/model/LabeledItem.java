/*
 * Parcelable name and value string pair that is also its own comparator, ordering items by name
 * without regard to case. The parcel holds name then value, and the parcel constructor reads them
 * back in that order.
 */
package com.melnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class LabeledItem implements Parcelable, Comparator<LabeledItem> {

  public static final Creator<LabeledItem> CREATOR =
          new Creator<LabeledItem>() {
            public LabeledItem createFromParcel(Parcel parcel) {
              return new LabeledItem(parcel);
            }

            public LabeledItem[] newArray(int size) {
              return new LabeledItem[size];
            }
          };
  public String name;
  public String value;

  /**
   * Both strings start empty rather than null, so a default item can be compared by name.
   */
  public LabeledItem() {
    name = "";
    value = "";
  }

  public LabeledItem(Parcel parcel) {
    this.name = parcel.readString();
    this.value = parcel.readString();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(value);
  }

  @Override
  public int compare(LabeledItem o1, LabeledItem o2) {
    return compareByName(o1, o2);
  }

  public int compareByName(LabeledItem a1, LabeledItem a2) {
    // Throws NullPointerException if either name is null, which a parcel that held a null name
    // gives back.
    return a1.name.compareToIgnoreCase(a2.name);
  }
}
