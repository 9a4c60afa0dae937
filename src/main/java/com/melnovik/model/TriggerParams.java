/*
 * Holds one widget's trigger binding: the widget id and type, the owning profile, the selected
 * trigger and a pinned flag. It also holds string extras parsed from a flat JSON object. Typed
 * getters read the extras and fall back to the caller's default when a key is absent.
 */
package com.melnovik.model;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerParams {

  public int id = -1;
  public int widgetId;
  public int widgetType;
  public long profileId;
  public long selectedTriggerId = -1;
  public boolean pinned = false;
  public HashMap<String, String> extras = new HashMap<>();

  /**
   * A new record: id and selectedTriggerId stay -1 and pinned is false.
   */
  public TriggerParams(int widgetId, int widgetType, long profileId) {
    this.widgetId = widgetId;
    this.widgetType = widgetType;
    this.profileId = profileId;
  }

  public TriggerParams(int id, int widgetId, int widgetType, long profileId, long selectedTriggerId, boolean pinned, String json) {
    this.id = id;
    this.widgetId = widgetId;
    this.widgetType = widgetType;
    this.profileId = profileId;
    this.selectedTriggerId = selectedTriggerId;
    this.pinned = pinned;

    // A null or empty json leaves extras empty. Malformed JSON is logged and keeps any keys
    // already copied.
    if (json != null && json.length() > 0) {
      try {
        JSONObject jsonObject = new JSONObject(json);
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          // getString turns non-string JSON values into their text form, so the cast to String
          // holds.
          Object value = jsonObject.getString(key);
          this.extras.put(key, (String) value);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public int getIntExtra(String extra, int default_) {
    if (extras.containsKey(extra)) {
      String value = extras.get(extra);
      // Integer.valueOf throws NumberFormatException when the stored text is not an integer, e.g.
      // "abc". The default covers only a missing key.
      return Integer.valueOf(value);
    }
    return default_;
  }

  public String getStringExtra(String extra, String default_) {
    if (extras.containsKey(extra)) {
      String value = extras.get(extra);
      return value;
    }
    return default_;
  }
}
