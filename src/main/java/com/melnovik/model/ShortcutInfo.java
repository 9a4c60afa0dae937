/*
 * Describes one launchable shortcut: an id, a name, an Intent and optional icon sources, either an
 * image file or a resource package and name. It round-trips through a Parcel in a fixed field
 * order and through a JSON object with snake_case keys. The JSON constructor marks the shortcut
 * enabled, while the no-argument one leaves it disabled.
 */
package com.melnovik.model;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutInfo implements Parcelable {

  public static final Parcelable.Creator<ShortcutInfo> CREATOR = new Parcelable.Creator<ShortcutInfo>() {
    public ShortcutInfo createFromParcel(Parcel parcel) {
      return new ShortcutInfo(parcel);
    }

    public ShortcutInfo[] newArray(int size) {
      return new ShortcutInfo[size];
    }
  };
  public long id;
  public String name;
  public String imageFilename;
  public String iconPackage;
  public String iconName;
  public boolean enabled = false;
  public Intent intent;

  public ShortcutInfo() {
  }

  public ShortcutInfo(Parcel in) {
    id = in.readLong();
    name = in.readString();
    intent = in.readParcelable(Intent.class.getClassLoader());
    imageFilename = in.readString();
    iconPackage = in.readString();
    iconName = in.readString();
    // enabled travels as an int: 1 reads as true and any other value as false.
    enabled = in.readInt() == 1;
  }

  /**
   * id, name and intent are required keys, and getLong or getString throws JSONException when one
   * is missing. The three icon keys are optional and stay null when absent.
   */
  public ShortcutInfo(JSONObject jsonObject) throws JSONException {
    id = jsonObject.getLong("id");
    name = jsonObject.getString("name");

    try {
      // A malformed intent URI is logged and leaves intent null instead of failing the whole
      // object.
      intent = Intent.parseUri(jsonObject.getString("intent"), 0);
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }

    if (jsonObject.has("image_filename")) {
      imageFilename = jsonObject.getString("image_filename");
    }

    if (jsonObject.has("iconres_package")) {
      iconPackage = jsonObject.getString("iconres_package");
    }

    if (jsonObject.has("iconres_name")) {
      iconName = jsonObject.getString("iconres_name");
    }

    enabled = true;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeString(name);
    dest.writeParcelable(intent, flags);
    dest.writeString(imageFilename);
    dest.writeString(iconPackage);
    dest.writeString(iconName);
    dest.writeInt(enabled ? 1 : 0);
  }

  /**
   * enabled is not written. intent must be non-null, or toUri throws. org.json drops a key whose
   * value is null, so null icon fields are left out and the JSON constructor's has checks skip
   * them.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("id", id);
    jsonObject.put("name", name);
    jsonObject.put("intent", intent.toUri(0));
    jsonObject.put("image_filename", imageFilename);
    jsonObject.put("iconres_package", iconPackage);
    jsonObject.put("iconres_name", iconName);
    return jsonObject;
  }
}
