package com.melnovik.model;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerParams {

  public int id = -1;
  public int type;
  public int flags;
  public long startTime;
  public long endTime = -1;
  public boolean active = false;
  public HashMap<String, String> extras = new HashMap<>();

  /**
   * A new record: id and endTime stay -1 and active is false.
   */
  public TriggerParams(int type, int flags, long startTime) {
    this.type = type;
    this.flags = flags;
    this.startTime = startTime;
  }

  public TriggerParams(int id, int type, int flags, long startTime, long endTime, boolean active, String json) {
    this.id = id;
    this.type = type;
    this.flags = flags;
    this.startTime = startTime;
    this.endTime = endTime;
    this.active = active;

    // Values are read as strings; a JSON error keeps entries read before it.
    if (json != null && json.length() > 0) {
      try {
        JSONObject jsonObject = new JSONObject(json);
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          Object value = jsonObject.getString(key);
          this.extras.put(key, (String) value);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The default applies only when the key is absent; a present non-numeric value throws
   * NumberFormatException.
   */
  public int getIntExtra(String extra, int default_) {
    if (extras.containsKey(extra)) {
      String value = extras.get(extra);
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
