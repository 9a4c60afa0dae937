/*
 * A trigger rule: its type and parameter list, the apps and shortcuts it brings up, the owning
 * profile, a priority and string extras. A rule is built from stored columns, from a Parcel, or
 * from fields given directly. In the stored form params and apps are delimited strings, and
 * shortcuts and extras are JSON text. shortcutsToJson produces the same JSON array form that the
 * column constructor reads. match compares an incoming MatchRequest of the same type against the
 * params and uses TriggerUtils.getMatchMask. computeRank gives type 11 the lowest rank and derives
 * the other ranks from priority.
 */
package com.melnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriggerRule implements Parcelable {
  public static final Parcelable.Creator<TriggerRule> CREATOR = new Parcelable.Creator<TriggerRule>() {
    public TriggerRule createFromParcel(Parcel parcel) {
      return new TriggerRule(parcel);
    }

    public TriggerRule[] newArray(int size) {
      return new TriggerRule[size];
    }
  };
  /**
   * -1 marks a rule not yet stored; isUnsaved reports true for any negative id.
   */
  public long id = -1;
  public String name;
  public boolean repeat;
  public int type;
  public boolean enabled = true;
  public String[] params;
  public String[] apps;
  public ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
  public long profileId;
  public int priority;
  public HashMap<String, String> extras = new HashMap<>();

  public TriggerRule() {
  }

  /**
   * Builds a rule from stored columns. An empty params string leaves params null, which match
   * treats as accepting any parameters. An empty apps string gives an empty array.
   */
  public TriggerRule(long id, String name, boolean repeat, int type, String params, String apps, boolean enabled, String json, long profileId, int priority, String json2) {
    this.id = id;
    this.name = name;
    this.repeat = repeat;
    this.type = type;
    this.priority = priority;
    // parameter lists are stored as "||"-separated strings
    if (params.length() > 0) {
      // E.g. "a||b" splits to {"a", "b"}, and "a||" gives {"a"} because String.split drops
      // trailing empty strings. params must be non-null here, or length() throws.
      this.params = params.split("\\|\\|");
    }
    // apps must also be non-null. Unlike params, an empty string gives an empty array, so this
    // constructor never leaves apps null.
    if (apps.length() > 0) {
      this.apps = apps.split("\\|\\|");
    } else {
      this.apps = new String[0];
    }
    this.enabled = enabled;
    // json is a JSON array of shortcut objects in the form ShortcutInfo.toJson writes. A parse
    // error is logged, and the shortcuts added before it are kept.
    if (json != null) {
      try {
        JSONArray array = new JSONArray(json);
        for (int ii = 0; ii < array.length(); ii++) {
          JSONObject json_shortcut = array.getJSONObject(ii);
          ShortcutInfo shortcut = new ShortcutInfo(json_shortcut);
          this.shortcuts.add(shortcut);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    this.profileId = profileId;
    // json2 is a flat JSON object, and each value is stored as its string form.
    if (json2 != null && json2.length() > 0) {
      try {
        JSONObject jsonObject = new JSONObject(json2);
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          String value = jsonObject.getString(key);
          this.extras.put(key, value);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public TriggerRule(long id) {
    this.id = id;
  }

  public TriggerRule(long id, int type, String[] params) {
    this.id = id;
    this.type = type;
    this.params = params;
  }

  public TriggerRule(String name, boolean repeat, int type, String[] params, String[] apps, boolean enabled) {
    this.name = name;
    this.repeat = repeat;
    this.type = type;
    this.params = params;
    this.apps = apps;
    this.enabled = enabled;
  }

  public TriggerRule(String name, boolean repeat, int type, String[] params, String[] apps, boolean enabled, long profileId) {
    this.name = name;
    this.repeat = repeat;
    this.type = type;
    this.params = params;
    this.apps = apps;
    this.enabled = enabled;
    this.profileId = profileId;
  }

  private TriggerRule(Parcel in) {
    id = in.readLong();
    name = in.readString();
    repeat = in.readInt() == 1;
    type = in.readInt();
    // Fields are read in exactly the order writeToParcel writes them. createStringArray gives back
    // null for an array written as null.
    params = in.createStringArray();
    apps = in.createStringArray();
    enabled = in.readInt() == 1;
    // The ShortcutInfo class loader lets the list's Parcelable elements be rebuilt.
    shortcuts = in.readArrayList(ShortcutInfo.class.getClassLoader());
    profileId = in.readLong();
    extras = in.readHashMap(String.class.getClassLoader());
    priority = in.readInt();
  }

  /**
   * Params are compared by index up to the shorter array, and a null param matches anything.
   * On activate every non-null param must equal the request's parameter. On deactivate only indexes
   * flagged in the type's match mask are checked. E.g. type 5 with params {"home", "x"} and a
   * deactivating request {"home", "y"} gives MATCH_DEACTIVATE, because index 1 is unflagged.
   */
  public MatchResult match(MatchRequest request) {
    // Rules of different types never match, whatever their params.
    if (type != request.type) {
      return MatchResult.NO_MATCH;
    }
    // a bluetooth request with a single null parameter always deactivates
    if (type == 3 && request.params.length == 1 && request.params[0] == null) {
      return MatchResult.MATCH_DEACTIVATE;
    }
    // For every other type, request.params must be non-null once the rule has params, since its
    // length is read. Only the shared prefix of the two arrays is compared.
    boolean[] matchMask = TriggerUtils.getMatchMask(type);
    if (params != null) {
      for (int nn = 0; nn < Math.min(params.length, request.params.length); ++nn) {
        String param = params[nn];
        // E.g. rule params {null, "x"} against an activating request {"a", "y"}: index 0 passes
        // because it is null, and index 1 differs with activate true, so the result is NO_MATCH.
        if (param != null && !param.equals(request.params[nn]) && (request.activate || matchMask != null && matchMask[nn])) {
          return MatchResult.NO_MATCH;
        }
      }
    }
    // No mismatch was found, so the result follows the request's direction alone.
    return request.activate ? MatchResult.MATCH_ACTIVATE : MatchResult.MATCH_DEACTIVATE;
  }

  /**
   * Shortcuts, profileId, priority and extras are not part of equality.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (!(obj instanceof TriggerRule)) {
      return false;
    } else {
      TriggerRule other = (TriggerRule) obj;
      // Arrays.equals treats two null arrays as equal, so two rules with null params compare equal
      // on that field.
      return id == other.id
              && (name == null ? other.name == null : name.equals(other.name))
              && repeat == other.repeat
              && type == other.type
              && Arrays.equals(params, other.params)
              && Arrays.equals(apps, other.apps)
              && enabled == other.enabled;
    }
  }

  /**
   * Looser than equals: only type and params must match, so rules with different ids can match.
   */
  public boolean matchesTypeAndParams(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (!(obj instanceof TriggerRule)) {
      return false;
    } else {
      TriggerRule other = (TriggerRule) obj;
      // E.g. a stored type 4 rule and an unsaved one, both with params {"home"}, match here even
      // though their ids and names differ.
      return type == other.type && Arrays.equals(params, other.params);
    }
  }

  /**
   * Linear scan that returns the first shortcut with that id, or null when none has it.
   */
  public ShortcutInfo findShortcut(long id) {
    for (ShortcutInfo shortcut : shortcuts) {
      if (shortcut.id == id) {
        return shortcut;
      }
    }
    return null;
  }

  public boolean isUnsaved() {
    return id < 0;
  }

  public int computeRank() {
    // Type 11 always ranks 0. A negative priority ranks 1, the same as priority 0. Any other
    // priority ranks one higher, e.g. priority 3 gives 4.
    if (type == 11) {
      return 0;
    } else if (this.priority < 0) {
      return 1;
    } else {
      return this.priority + 1;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Must stay in step with the Parcel constructor field for field; priority is last, after
    // extras.
    dest.writeLong(id);
    dest.writeString(name);
    dest.writeInt(repeat ? 1 : 0);
    dest.writeInt(type);
    dest.writeStringArray(params);
    dest.writeStringArray(apps);
    dest.writeInt(enabled ? 1 : 0);
    dest.writeList(shortcuts);
    dest.writeLong(profileId);
    dest.writeMap(extras);
    dest.writeInt(priority);
  }

  /**
   * A shortcut whose toJson throws JSONException is logged and left out, so the array can be
   * shorter than the list.
   */
  public String shortcutsToJson() {
    JSONArray shortcutsJson = new JSONArray();
    for (ShortcutInfo shortcut : shortcuts) {
      try {
        shortcutsJson.put(shortcut.toJson());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return shortcutsJson.toString();
  }


  /**
   * Outcome of match: the request activates the rule, deactivates it, or does not concern it.
   */
  public enum MatchResult {
    MATCH_ACTIVATE,
    MATCH_DEACTIVATE,
    NO_MATCH
  }
}
