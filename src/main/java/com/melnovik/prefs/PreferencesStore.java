/*
 * Wraps one private preferences file behind a single shared instance with typed getters and
 * setters for icon pack settings, Bluetooth device ids, notification and trigger bookkeeping,
 * alarm ids, missing permissions and item lists. Collection values pass through private helpers
 * that join them with the separator on write and split them with an escaped regex on read. Set
 * updates are read-modify-write: the whole stored string is read, changed in memory, and written
 * back only when it actually changed. Every write opens its own editor and calls apply, so the
 * in-memory value changes at once while the disk write happens later. The generic get and set
 * methods let callers such as the folder icon renderer use arbitrary keys.
 */
package com.melnovik.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Singleton access to the app's "prefs" shared preferences.
 * Sets, lists and int arrays are stored as strings joined with "||".
 */
public class PreferencesStore {

  /**
   * Readers split on the regex \|\| because a bare | means alternation in a regex; an element that
   * itself contains || would come back as two elements.
   */
  private static final String ARRAY_SEPARATOR = "||";

  private static final String PREF_ICON_PACK = "icon_pack";
  private static final String PREF_ICON_PACK_ICONBACK = "icon_pack_iconback";
  private static final String PREF_ICON_PACK_SCALEFACTOR = "icon_pack_scalefactor";
  private static final String PREF_BT_DEVICES = "discoverable_bt_devices";
  private static final String PREF_ACTIVE_HIDDEN_BT = "active_hidden_bt_devices";
  private static final String PREF_NOTIFICATION_TRIGGER = "notification_trigger";
  private static final String PREF_DIRECT_TRIGGERED_ACTION = "direct_triggered_actions";
  private static final String PREF_TASKER_TRIGGER_ENABLED = "tasker_trigger_enabled";
  private static final String PREF_TRIGGERCOUNT_CHANGED = "triggercount_changed";
  private static final String PREF_TRIGGER_CHANGED = "trigger_changed";
  private static final String PREF_ACTIVE_NOTIFICATION = "active_notification";
  private static final String PREF_ALARM_ACTIVATE = "activate_alarms";
  private static final String PREF_ALARM_DEACTIVATE = "deactivate_alarms";
  private static final String PREF_ACTIVE_TRIGGER = "active_trigger";
  private static final String PREF_MISSING_PERMISSIONS = "missing_permissions";

  /**
   * Created on the first getInstance call and kept for the life of the process; the context passed
   * on later calls is ignored.
   */
  private static PreferencesStore instance;

  private final SharedPreferences prefs;

  public static PreferencesStore getInstance(Context context) {
    if (null == instance) {
      instance = new PreferencesStore(context);
    }
    return instance;
  }

  private PreferencesStore(Context context) {
    this.prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
  }

  /**
   * The three values are written through three separate editors and three apply calls, not as one
   * batch.
   */
  public void saveIconPack(String packagename, String iconBack, float scaleFactor) {
    saveString(PREF_ICON_PACK, packagename);
    saveString(PREF_ICON_PACK_ICONBACK, iconBack);
    saveFloat(PREF_ICON_PACK_SCALEFACTOR, scaleFactor);
  }

  public String getIconPack() {
    // Null when no pack has been saved; the renderer then builds its pack resources from that null
    // name.
    return prefs.getString(PREF_ICON_PACK, null);
  }

  public String getIconPackIconBack() {
    return prefs.getString(PREF_ICON_PACK_ICONBACK, null);
  }

  /**
   * Defaults to 1, so callers that scale by it leave sizes unchanged when no pack was saved.
   */
  public float getIconPackScaleFactor() {
    return prefs.getFloat(PREF_ICON_PACK_SCALEFACTOR, 1f);
  }

  public HashSet<String> getDiscoverableBtDevices() {
    return readStringSet(PREF_BT_DEVICES);
  }

  public void setDiscoverableBtDevices(HashSet<String> discoverableDevices) {
    saveStringSet(PREF_BT_DEVICES, discoverableDevices);
  }

  public HashSet<String> getActiveHiddenBtDevices() {
    return readStringSet(PREF_ACTIVE_HIDDEN_BT);
  }

  public void addActiveHiddenBtDevice(String id) {
    addToStringSet(PREF_ACTIVE_HIDDEN_BT, id);
  }

  /**
   * Removing the key leaves getActiveHiddenBtDevices returning an empty set, the same result as an
   * empty stored string.
   */
  public void clearActiveHiddenBtDevices() {
    removePref(PREF_ACTIVE_HIDDEN_BT);
  }

  public void removeActiveHiddenBtDevice(String id) {
    removeFromStringSet(PREF_ACTIVE_HIDDEN_BT, id);
  }

  public void setActiveHiddenBtDevices(HashSet<String> activeHiddenBtDevices) {
    saveStringSet(PREF_ACTIVE_HIDDEN_BT, activeHiddenBtDevices);
  }

  public HashSet<String> getNotificationTriggers() {
    return readStringSet(PREF_NOTIFICATION_TRIGGER);
  }

  /**
   * Entries are stored as id:package; for example, trigger 7 and package a.b give 7:a.b. Removal
   * must rebuild exactly the same string to match.
   */
  public void addNotificationTrigger(long triggerId, String packageName) {
    addToStringSet(PREF_NOTIFICATION_TRIGGER, triggerId + ":" + packageName);
  }

  public void removeNotificationTrigger(long triggerId, String packageName) {
    removeFromStringSet(PREF_NOTIFICATION_TRIGGER, triggerId + ":" + packageName);
  }

  public HashSet<String> getDirectTriggeredActions() {
    return readStringSet(PREF_DIRECT_TRIGGERED_ACTION);
  }

  public void addDirectTriggeredAction(String action) {
    addToStringSet(PREF_DIRECT_TRIGGERED_ACTION, action);
  }

  public void removeDirectTriggeredAction(String action) {
    removeFromStringSet(PREF_DIRECT_TRIGGERED_ACTION, action);
  }

  public boolean isTaskerTriggerEnabled() {
    return prefs.getBoolean(PREF_TASKER_TRIGGER_ENABLED, false);
  }

  public void setTaskerTriggerEnabled(boolean triggerEnabled) {
    saveBoolean(PREF_TASKER_TRIGGER_ENABLED, triggerEnabled);
  }

  public void setTriggerCountChanged(boolean changeCount) {
    saveBoolean(PREF_TRIGGERCOUNT_CHANGED, changeCount);
  }

  public void setTriggerChanged(boolean change) {
    saveBoolean(PREF_TRIGGER_CHANGED, change);
  }

  public void addActiveNotification(String notification) {
    addToStringSet(PREF_ACTIVE_NOTIFICATION, notification);
  }

  public void removeActiveNotification(String notification) {
    removeFromStringSet(PREF_ACTIVE_NOTIFICATION, notification);
  }

  public HashSet<String> getActiveNotifications() {
    return readStringSet(PREF_ACTIVE_NOTIFICATION);
  }

  public HashSet<Integer> getActivateAlarms() {
    return readIntSet(PREF_ALARM_ACTIVATE);
  }

  public void setActivateAlarms(HashSet<Integer> activateAlarms) {
    saveIntSet(PREF_ALARM_ACTIVATE, activateAlarms);
  }

  public void removeActivateAlarm(int alarmId) {
    removeIntFromSet(PREF_ALARM_ACTIVATE, alarmId);
  }

  public void removeDeactivateAlarm(int alarmId) {
    removeIntFromSet(PREF_ALARM_DEACTIVATE, alarmId);
  }

  public void setDeactivateAlarms(HashSet<Integer> deactivateAlarms) {
    saveIntSet(PREF_ALARM_DEACTIVATE, deactivateAlarms);
  }

  public HashSet<Integer> getDeactivateAlarms() {
    return readIntSet(PREF_ALARM_DEACTIVATE);
  }

  /**
   * Removes both alarm keys through one editor, so they disappear in a single apply.
   */
  public void clearAlarms() {
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(PREF_ALARM_DEACTIVATE);
    editor.remove(PREF_ALARM_ACTIVATE);
    editor.apply();
  }

  public void clearActiveTrigger() {
    removePref(PREF_ACTIVE_TRIGGER);
  }

  /**
   * The LinkedHashSet keeps insertion order in the joined string; for example, {5, 9} is stored as
   * 5||9 and read back by getActiveTriggers as 5, then 9.
   */
  public void setActiveTriggers(LinkedHashSet<Long> triggerIds) {
    saveString(PREF_ACTIVE_TRIGGER, TextUtils.join(ARRAY_SEPARATOR, triggerIds));
  }

  /**
   * A missing or blank value yields an empty set; any element that is not a decimal long throws
   * NumberFormatException.
   */
  public LinkedHashSet<Long> getActiveTriggers() {
    LinkedHashSet<Long> triggers = new LinkedHashSet<>();
    String activeTriggers = prefs.getString(PREF_ACTIVE_TRIGGER, "");
    if (activeTriggers.trim().length() > 0) {
      ArrayList<String> result = new ArrayList<>();
      Collections.addAll(result, activeTriggers.split("\\|\\|"));
      for (String s : result) {
        triggers.add(Long.valueOf(s));
      }
    }
    return triggers;
  }

  private void saveInt(String pref, int value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(pref, value);
    editor.apply();
  }

  private void saveLong(String pref, long value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong(pref, value);
    editor.apply();
  }

  private void saveFloat(String pref, float value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putFloat(pref, value);
    editor.apply();
  }

  /**
   * An empty set is stored as an empty string, which every reader treats as empty. Element order
   * follows the HashSet's iteration order, not insertion order.
   */
  private void saveIntSet(String pref, HashSet<Integer> values) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(pref, TextUtils.join(ARRAY_SEPARATOR, values));
    editor.apply();
  }

  /**
   * Parses like getActiveTriggers but into ints: a stored 3||8 gives {3, 8} and a blank value
   * gives an empty set. A non-numeric or out-of-range element throws.
   */
  private HashSet<Integer> readIntSet(String prefKey) {
    HashSet<Integer> oldAlarms = new HashSet<>();
    String prefString = prefs.getString(prefKey, "");
    if (prefString.trim().length() > 0) {
      String[] alarms = prefString.split("\\|\\|");
      for (String alarm : alarms) {
        oldAlarms.add(Integer.valueOf(alarm));
      }
    }
    return oldAlarms;
  }

  /**
   * Writes back only when the id was present, so removing an absent id causes no write.
   */
  private void removeIntFromSet(String prefName, int alarmId) {
    HashSet<Integer> alarms = readIntSet(prefName);
    if (alarms.contains(alarmId)) {
      alarms.remove(alarmId);
      saveIntSet(prefName, alarms);
    }
  }

  private void saveString(String pref, String value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(pref, value);
    editor.apply();
  }

  private HashSet<String> readStringSet(String prefKey) {
    HashSet<String> values = new HashSet<>();
    String prefString = prefs.getString(prefKey, "");
    if (prefString.trim().length() > 0) {
      Collections.addAll(values, prefString.split("\\|\\|"));
    }
    return values;
  }

  /**
   * A value already in the set is skipped without a write, so the stored string never holds
   * duplicates added through here.
   */
  private void addToStringSet(String prefName, String value) {
    HashSet<String> values = readStringSet(prefName);
    if (!values.contains(value)) {
      values.add(value);
      saveStringSet(prefName, values);
    }
  }

  private void saveStringSet(String pref, HashSet<String> values) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(pref, TextUtils.join(ARRAY_SEPARATOR, values));
    editor.apply();
  }

  private void removeFromStringSet(String prefName, String value) {
    HashSet<String> values = readStringSet(prefName);
    if (values.contains(value)) {
      values.remove(value);
      saveStringSet(prefName, values);
    }
  }

  private void saveBoolean(String pref, boolean value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(pref, value);
    editor.apply();
  }

  /**
   * Public so callers can drop any key; afterwards the generic getters return their defaults for
   * it.
   */
  public void removePref(String pref) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(pref);
    editor.apply();
  }

  public void setMissingPermissions(ArrayList<Integer> missingPermissions) {
    saveString(PREF_MISSING_PERMISSIONS, TextUtils.join(ARRAY_SEPARATOR, missingPermissions));
  }

  /**
   * Keeps the stored order in a list, so the order and any duplicates given to
   * setMissingPermissions survive the round trip.
   */
  public ArrayList<Integer> getMissingPermissions() {
    ArrayList<Integer> missingPermissions = new ArrayList<>();
    String perms = prefs.getString(PREF_MISSING_PERMISSIONS, "");
    if (perms.trim().length() > 0) {
      String[] permArr = perms.split("\\|\\|");
      for (String perm : permArr) {
        missingPermissions.add(Integer.valueOf(perm));
      }
    }
    return missingPermissions;
  }

  /**
   * The known and new item lists use literal keys rather than constants, so every reader and
   * writer must spell them identically.
   */
  public HashSet<String> getKnownItems() {
    return readStringSet("known_items");
  }

  public void setKnownItems(HashSet<String> items) {
    saveStringSet("known_items", items);
  }

  public HashSet<String> getNewItems() {
    return readStringSet("new_items");
  }

  public void setNewItems(HashSet<String> items) {
    saveStringSet("new_items", items);
  }

  public void clearNewItems() {
    removePref("new_items");
  }

  public void addNewItem(String item) {
    addToStringSet("new_items", item);
  }

  public void removeNewItem(String item) {
    removeFromStringSet("new_items", item);
  }

  public String getStringPref(String pref, String defValue) {
    return prefs.getString(pref, defValue);
  }

  public int getIntPref(String pref, int defValue) {
    return prefs.getInt(pref, defValue);
  }

  /**
   * The default is unboxed before the lookup, so a null defValue throws NullPointerException. The
   * same holds for getFloatPref and for the Long and Float setters.
   */
  public long getLongPref(String pref, Long defValue) {
    return prefs.getLong(pref, defValue);
  }

  public float getFloatPref(String pref, Float defValue) {
    return prefs.getFloat(pref, defValue);
  }

  public boolean getBooleanPref(String pref, boolean defValue) {
    return prefs.getBoolean(pref, defValue);
  }

  public void setStringPref(String pref, String value) {
    saveString(pref, value);
  }

  public void setIntPref(String pref, int value) {
    saveInt(pref, value);
  }

  public void setLongPref(String pref, Long value) {
    saveLong(pref, value.longValue());
  }

  public void setFloatPref(String pref, Float value) {
    saveFloat(pref, value.floatValue());
  }

  public void setBooleanPref(String pref, boolean value) {
    saveBoolean(pref, value);
  }

  /**
   * When the key is missing or blank, the caller's default array itself is returned, not a copy,
   * so changing the result changes that default. Otherwise a new array is parsed; for example,
   * 4||2||1 gives {4, 2, 1}.
   */
  public int[] getIntArrayPref(String pref, int[] defValue) {
    int[] result = defValue;
    String rawPrefValue = prefs.getString(pref, "");
    if (rawPrefValue.trim().length() > 0) {
      String[] params = rawPrefValue.split("\\|\\|");
      result = new int[params.length];
      for (int i = 0; i < params.length; i++) {
        result[i] = Integer.valueOf(params[i]);
      }
    }
    return result;
  }

  /**
   * An empty array is saved as an empty string, which getIntArrayPref reads back as the caller's
   * default rather than as an empty array.
   */
  public void setIntArrayPref(String pref, int[] value) {
    String[] paramsString = new String[value.length];

    for (int i = 0; i < value.length; i++) {
      paramsString[i] = String.valueOf(value[i]);
    }

    saveString(pref, TextUtils.join(ARRAY_SEPARATOR, paramsString));
  }
}
