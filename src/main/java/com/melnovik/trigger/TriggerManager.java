/*
 * Manages trigger rules for folder widgets: creating, updating and deleting triggers and profiles
 * in LauncherDatabase, and keeping preference-backed side state in step with them. Writes go to
 * triggerStore first. Related records in PreferencesStore are then adjusted: notification entries
 * keyed "id:value", known and new item sets, the icon pack, and alarm ids. Widgets and listeners
 * are told last, through WidgetBroadcaster and a local "trigger_changed" broadcast. Batch
 * operations such as deleteProfile and removePackage call deleteTrigger once per trigger and send
 * the shared broadcasts only once at the end.
 */
package com.melnovik.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import com.melnovik.R;
import com.melnovik.backgroundservice.BackgroundServiceControl;
import com.melnovik.config.WidgetConfig;
import com.melnovik.database.LauncherDatabase;
import com.melnovik.database.WidgetConfigDatabase;
import com.melnovik.foldericon.FolderIconRenderer;
import com.melnovik.model.IdGroup;
import com.melnovik.model.ShortcutInfo;
import com.melnovik.model.TriggerParams;
import com.melnovik.model.TriggerRule;
import com.melnovik.model.TriggerSettings;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.util.IconPack;
import com.melnovik.util.MiscUtils;
import com.melnovik.util.OpeningHours;
import com.melnovik.widget.WidgetBroadcaster;
import com.melnovik.widget.folder.FolderWidgetProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the trigger CRUD, activate, and move logic.
 */
public class TriggerManager {

    /**
     * Trigger and profile storage. Public, so callers may read or write triggers directly, without
     * the notifications that the methods here send.
     */
    public final LauncherDatabase triggerStore;

    /**
     * Backing store for all non-database state: icon pack, item sets, notification entries, alarm
     * ids, active triggers and flags.
     */
    private final PreferencesStore prefs;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static TriggerManager instance = null;

    /**
     * Only the first call's context is used to build the stores; later calls return the same
     * instance and ignore their argument.
     */
    public static TriggerManager getInstance(Context context) {
        if (instance == null) {
            instance = new TriggerManager(context);
        }
        return instance;
    }

    private TriggerManager(Context context) {
        triggerStore = LauncherDatabase.getInstance(context);
        prefs = PreferencesStore.getInstance(context);
    }

    public PreferencesStore getPrefs() {
        return prefs;
    }

    /**
     * Writes the bitmap as a PNG into the app cache directory under the given name and returns
     * compress's result. An IOException is reported as false rather than thrown. The quality value
     * of 100 has no effect for PNG, which is lossless.
     */
    public boolean saveBitmap(Context context, Bitmap bitmap, String filename) {
        File file = new File(context.getCacheDir(), filename);
        try {
            FileOutputStream out = new FileOutputStream(file);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return saved;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each raw resource line is pipe-separated. Field 0 is the key from
     * MiscUtils.buildKey(manufacturer, device, launcher), fields 1-8 are ints, fields 9-16 are
     * floats, and field 17 is a JSON array of element styles. The loop does not stop at a match, so
     * the last matching line wins. Returns null when no line matches.
     */
    public TriggerSettings getDeviceConfig(Context context, String manufacturer, String device, String launcher) {
        // Stays null unless some line's first field equals the key, so a device with no entry gets
        // null rather than defaults.
        TriggerSettings settings = null;
        String key = MiscUtils.buildKey(manufacturer, device, launcher);
        InputStream ins = context.getResources().openRawResource(R.raw.deviceconfig);
        BufferedReader r = new BufferedReader(new InputStreamReader(ins));
        try {
            String line = null;
            while ((line = r.readLine()) != null) {
                String[] parts = line.split("\\|");
                if (key.equals(parts[0])) {
                    settings = new TriggerSettings();
                    settings.paddingLeft = Integer.parseInt(parts[1]);
                    settings.paddingRight = Integer.parseInt(parts[2]);
                    settings.paddingTop = Integer.parseInt(parts[3]);
                    settings.paddingBottom = Integer.parseInt(parts[4]);
                    settings.paddingLeftLandscape = Integer.parseInt(parts[5]);
                    settings.paddingRightLandscape = Integer.parseInt(parts[6]);
                    settings.paddingTopLandscape = Integer.parseInt(parts[7]);
                    settings.paddingBottomLandscape = Integer.parseInt(parts[8]);
                    settings.widgetLabelTextSize = Float.parseFloat(parts[9]);
                    settings.widgetFolderLabelSpacing = Float.parseFloat(parts[10]);
                    settings.widgetLabelTextSizeLandscape = Float.parseFloat(parts[11]);
                    settings.widgetPaddingTop = Float.parseFloat(parts[12]);
                    settings.widgetPaddingBottom = Float.parseFloat(parts[13]);
                    settings.widgetFolderLabelSpacingLandscape = Float.parseFloat(parts[14]);
                    settings.widgetPaddingTopLandscape = Float.parseFloat(parts[15]);
                    settings.widgetPaddingBottomLandscape = Float.parseFloat(parts[16]);
                    try {
                        JSONArray array = new JSONArray(parts[17]);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            TriggerSettings.ElementStyle es = new TriggerSettings.ElementStyle();
                            es.name = obj.getString("n");
                            es.widgetLabelTextSize = Float.valueOf(obj.getString("ts"));
                            es.widgetFolderLabelSpacing = Float.valueOf(obj.getString("ls"));
                            es.widgetPaddingTop = Float.valueOf(obj.getString("pt"));
                            es.widgetPaddingBottom = Float.valueOf(obj.getString("pb"));
                            es.widgetLabelTextSizeLandscape = Float.valueOf(obj.getString("tsl"));
                            es.widgetFolderLabelSpacingLandscape = Float.valueOf(obj.getString("lsl"));
                            es.widgetPaddingTopLandscape = Float.valueOf(obj.getString("ptl"));
                            es.widgetPaddingBottomLandscape = Float.valueOf(obj.getString("pbl"));
                            settings.elements.add(es);
                        }
                    } catch (JSONException e) { /* no elements */ }
                }
            }
        } catch (IOException e) {
            // keep what was read so far
        } finally {
            try {
                ins.close();
            } catch (IOException e2) { /* ignore */ }
        }
        return settings;
    }

    /**
     * Removes a package from every trigger that lists it, for example after an uninstall. An
     * emptied trigger is deleted with its own broadcasts; the shared change notice is sent once
     * after the loop.
     */
    public void removePackage(Context context, String packageName) {
        ArrayList<TriggerRule> triggers = triggerStore.getTriggersByApp(packageName);
        for (TriggerRule t : triggers) {
            ArrayList<String> packList = new ArrayList<String>();
            // The package is stripped from each trigger's apps. A trigger left with no
            // apps is deleted; the others are saved.
            for (String s : t.apps) {
                if (!s.equals(packageName)) {
                    packList.add(s);
                }
            }
            t.apps = packList.toArray(new String[]{});
            if (t.apps.length == 0) {
                deleteTrigger(context, t.id, true);
            } else {
                triggerStore.updateTrigger(t);
            }
        }
        // If the removed package was the active icon pack, the icon pack is cleared with scale 1.
        // The widget refresh sent here then stands in for the per-trigger icon refresh below.
        String activePackage = getIconPack();
        boolean isActivated = false;
        if (activePackage != null && activePackage.equals(packageName)) {
            isActivated = true;
            setIconPack(context, null, null, 1);
            WidgetBroadcaster.notifyAllFolderWidgets(context);
        }
        // When no trigger referenced the package, no trigger change is announced, even if the icon
        // pack was cleared.
        if (triggers.size() > 0) {
            if (!isActivated) {
                // Update folder icons
                for (TriggerRule t : triggers) {
                    FolderIconRenderer.refreshFolderIcon(context, t.id);
                }
                WidgetBroadcaster.notifyAllFolderWidgets(context);
            }

            notifyTriggersChanged(context, true);
        }
    }

    /**
     * Called when a package changes. If it is the active icon pack, the pack is reloaded and its
     * icon-back name and scale saved again. A pack that fails to load is cleared, with scale 1.0.
     * Otherwise only the folder icons of triggers listing the package are redrawn.
     */
    public void refreshPackage(Context context, String packageName) {
        String activePackage = getIconPack();
        if (activePackage != null && activePackage.equals(packageName)) {
            IconPack iconPack = new IconPack(context.getPackageManager());
            if (iconPack.load(packageName)) {
                setIconPack(context, activePackage, iconPack.getIconBackName(), iconPack.getScale());
            } else {
                setIconPack(context, null, null, 1.0f);
            }
        } else {
            ArrayList<TriggerRule> triggers = LauncherDatabase.getInstance(context).getTriggersByApp(packageName);
            if (triggers.size() > 0) {
                // Update folder icons
                for (TriggerRule t : triggers) {
                    FolderIconRenderer.refreshFolderIcon(context, t.id);
                }
                WidgetBroadcaster.notifyAllFolderWidgets(context);
            }
        }
    }

    public String getIconPack() {
        return prefs.getIconPack();
    }

    /**
     * Saving always resets every folder widget, including when the pack is cleared with a null
     * package name.
     */
    public void setIconPack(Context context, String packageName, String iconBack, float scale) {
        prefs.saveIconPack(packageName, iconBack, scale);
        WidgetBroadcaster.notifyFolderReset(context);
    }

    public HashSet<String> getKnownItems() {
        return prefs.getKnownItems();
    }

    // Adds the items to the known set and drops them from the new set
    public void addKnownItems(HashSet<String> items) {
        HashSet<String> known = getKnownItems();
        int size = known.size();
        known.addAll(items);
        if (size != known.size()) {
            removeNewItems(items);
            setKnownItems(known);
        }
    }

    public void setKnownItems(HashSet<String> items) {
        prefs.setKnownItems(items);
    }

    public HashSet<String> getNewItems() {
        return prefs.getNewItems();
    }

    public void clearNewItems() {
        prefs.clearNewItems();
    }

    public void addNewItem(String item) {
        prefs.addNewItem(item);
    }

    public void removeNewItem(String item) {
        prefs.removeNewItem(item);
    }

    public void setNewItems(HashSet<String> items) {
        prefs.setNewItems(items);
    }

    /**
     * Matches are collected first, and the set is saved only when at least one item was present,
     * so a call with no matches writes nothing.
     */
    public void removeNewItems(HashSet<String> items) {
        HashSet<String> newItems = getNewItems();
        HashSet<String> found = new HashSet<String>();
        for (String item : items) {
            if (newItems.contains(item)) {
                found.add(item);
            }
        }
        if (found.size() > 0) {
            for (String item : found) {
                newItems.remove(item);
            }
            setNewItems(newItems);
        }
    }

    /**
     * Deletes a profile and its triggers, with broadcasts held back until all are gone. Returns
     * true when a widget config used the profile; those widgets are told to move to
     * WidgetConfig.defaultProfileId.
     */
    public boolean deleteProfile(Context context, long profileId) {
        boolean widgetAffected = false;
        ArrayList<TriggerRule> triggers = triggerStore.getTriggersForProfile(profileId);
        for (TriggerRule t : triggers) {
            // deleteTrigger returns early for type 11, so this loop leaves the profile's default
            // trigger in place before triggerStore.deleteProfile runs.
            deleteTrigger(context, t.id, false);
        }

        triggerStore.deleteProfile(profileId);

        if (WidgetConfigDatabase.getInstance(context).getWidgetConfigsByProfile(profileId).size() > 0) {
            WidgetBroadcaster.notifyItemMoved(context, profileId, WidgetConfig.defaultProfileId);
            widgetAffected = true;
        }

        setDirty(true);
        notifyTriggersChanged(context, true);
        return widgetAffected;
    }

    /**
     * Schedules the next activation and deactivation for trigger t from its opening-hours
     * intervals. Either end may be null, and then that alarm is not set. Each call adds new alarm
     * ids and does not replace earlier ones.
     */
    public void scheduleAlarms(Context context, long t, String[] intervals) {
        Pair<Date, Date> times = OpeningHours.getNextOpenAndClose(intervals);
        if (times.first != null) {
            scheduleActivateAlarm(context, times.first.getTime(), t);
        }
        if (times.second != null) {
            scheduleDeactivateAlarm(context, times.second.getTime(), t);
        }
    }

    /**
     * Removes trigger t and everything stored for it. Gone are its row, its shortcut images in the
     * files directory, its prerendered folder images and its notification entries. A missing
     * trigger or a type 11 trigger is left untouched and sends nothing.
     */
    public void deleteTrigger(Context context, long t, boolean broadcast) {
        TriggerRule trigger = triggerStore.getTrigger(t);
        if (trigger != null) {
            // The default trigger (type 11) must not be deleted
            if (trigger.type == 11) {
                return;
            }

            triggerStore.deleteTrigger(t);
            // Remove all images associated with the trigger
            for (ShortcutInfo sc : trigger.shortcuts) {
                if (sc.imageFilename != null) {
                    // Shortcut images live in the files directory; updateTrigger moves them there
                    // from the cache.
                    File f = new File(context.getFilesDir(), sc.imageFilename);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
            File storage = context.getDir(WidgetConfig.prerenderDirName,
                    Context.MODE_PRIVATE);
            // Prerendered folder images are matched by the folder key prefix and a name ending in
            // "_<t>.png".
            for (String entry : storage.list()) {
                // The leading underscore anchors the id. For t = 7, a name ending "_7.png"
                // matches, while one ending "_17.png" does not.
                if (entry.startsWith(WidgetConfig.folderKeyPrefix)
                        && entry.endsWith("_" + t + ".png")) {
                    new File(storage, entry).delete();
                }
            }
            // Remove trigger entries that use trigger
            for (String key : getNotificationTriggers()) {
                // Keys have the form "id:value", so "5:abc" gives id 5 and value "abc".
                String[] tokens = key.split(":");
                long id = Long.valueOf(tokens[0]);
                String val = tokens[1];
                if (id == t) {
                    removeNotificationTrigger(id, val);
                }
                // Entries with a negative id are mapped back through MiscUtils.getParentId. This
                // removes entries stored under ids derived from this trigger too.
                if (id < 0) {
                    long triggerId = MiscUtils.getParentId(id);
                    if (triggerId == t) {
                        removeNotificationTrigger(id, val);
                    }
                }
            }

            // When broadcast is false, the caller sends the broadcasts once for the whole batch.
            if (broadcast) {
                WidgetBroadcaster.notifyItemUnlinked(context, trigger);
                setDirty(true);
                notifyTriggersChanged(context, true);
            }
        }
    }

    /**
     * Saves an existing trigger without rebuilding shortcuts or notification entries. A type 11
     * trigger skips the activation notice but still tells its widgets.
     */
    public void saveTrigger(Context context, TriggerRule trigger) {
        triggerStore.updateTrigger(trigger);
        if (trigger.type != 11) {
            notifyTriggersChanged(context, true);
        }
        WidgetBroadcaster.notifyTriggerSaved(context, trigger.profileId, trigger.id);
    }

    /**
     * Rebuilds the trigger's shortcut list and icon-pack extras from its apps, then inserts it if
     * its id is -1 and updates it otherwise. Notification entries, the dirty flag and
     * notifications are then brought in line. shortcuts is the pool that "sc:" entries are looked
     * up in; entries with no match in it are skipped.
     */
    public void updateTrigger(Context context, TriggerRule trigger, ArrayList<ShortcutInfo> shortcuts, boolean isDirty) {
        trigger.shortcuts.clear();
        trigger.extras.clear();
        String activePackage = getIconPack();
        IconPack iconPack = null;
        if (activePackage != null) {
            // The icon pack is loaded once here and reused for every app in the loop below.
            iconPack = new IconPack(context.getPackageManager());
            iconPack.load(activePackage);
        }
        for (String checked : trigger.apps) {
            // An app of the form "sc:<id>" names a shortcut, e.g. "sc:42" selects the shortcut
            // with id 42. Any other value goes through the active icon pack's mapping into extras.
            if (checked.startsWith("sc:")) {
                long scId = Long.valueOf(checked.substring(3));
                for (ShortcutInfo sc : shortcuts) {
                    if (sc.id == scId) {
                        trigger.shortcuts.add(sc);
                        // A disabled shortcut's image is moved from the cache into the files
                        // directory, where it survives the "shortcut_" cache sweep below.
                        if (!sc.enabled) {
                            if (sc.imageFilename != null) {
                                File oldf = new File(context.getCacheDir(),
                                        sc.imageFilename);
                                File newf = new File(context.getFilesDir(),
                                        sc.imageFilename);
                                oldf.renameTo(newf);
                            }
                        }
                    }
                }
            } else {
                if (activePackage != null) {
                    String mapped = iconPack.getIconName(checked);
                    if (mapped != null) {
                        trigger.extras.put(checked, mapped);
                    }
                }
            }
        }
        // firstTrigger is computed before the insert. getTriggerTypes only sees triggers of
        // profiles shown by placed folder widgets, so it is empty when no such trigger exists yet.
        boolean firstTrigger = false;
        long t = trigger.id;
        if (trigger.id == -1) {
            firstTrigger = getTriggerTypes(context).size() == 0;
            // t holds the new row id from here on. The checks below compare trigger.id, which is
            // still -1 for a new trigger.
            t = triggerStore.insertTrigger(trigger);
        } else {
            triggerStore.updateTrigger(trigger);
            // Remove trigger entries that are no longer in trigger info
            for (String key : getNotificationTriggers()) {
                String[] tokens = key.split(":");
                long id = Long.valueOf(tokens[0]);
                String val = tokens[1];
                if (id == trigger.id) {
                    // An existing entry for this id is kept only if the trigger is still type 10
                    // and the entry's value equals params[0]. All negative-id entries derived from
                    // it are dropped here and re-added below if still needed.
                    boolean found = trigger.type == 10;
                    if (found && !trigger.params[0].equals(val)) {
                        found = false;
                    }
                    if (!found) {
                        removeNotificationTrigger(id, val);
                    }
                }
                if (id < 0) {
                    long triggerId = MiscUtils.getParentId(id);
                    if (triggerId == trigger.id) {
                        removeNotificationTrigger(id, val);
                    }
                }
            }
        }
        // Added after the cleanup, so a type 10 trigger always ends with an entry for params[0]
        // under its id.
        if (trigger.type == 10) {
            addNotificationTrigger(t, trigger.params[0]);
        }
        // Each type 13 child whose parsed config is type 10 gets an entry under
        // MiscUtils.getVirtualId(t, n), where n is 1 or 2 for params[1] or params[2].
        if (trigger.type == 13) {
            Pair<Integer, String[]> child1 = MiscUtils.parseConfig(trigger.params[1]);
            if (child1.first == 10) {
                long notificationId = MiscUtils.getVirtualId(t, 1);
                addNotificationTrigger(notificationId, child1.second[0]);
            }
            Pair<Integer, String[]> child2 = MiscUtils.parseConfig(trigger.params[2]);
            if (child2.first == 10) {
                long notificationId = MiscUtils.getVirtualId(t, 2);
                addNotificationTrigger(notificationId, child2.second[0]);
            }
        }

        // Clears every cache file whose name starts with "shortcut_". Images for disabled
        // shortcuts have already been moved out by the loop above.
        File dir = context.getCacheDir();
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                if (f.getName().indexOf("shortcut_") == 0) {
                    f.delete();
                }
            }
        }

        // New triggers always mark the trigger count changed; edits do so only when the caller
        // passes isDirty.
        if (trigger.id == -1 || isDirty) {
            setDirty(true);
        }

        // The first trigger starts the background service instead of sending the change broadcast.
        if (firstTrigger) {
            BackgroundServiceControl.startBackgroundService(context);
        } else {
            notifyTriggersChanged(context, true);
        }

        WidgetBroadcaster.notifyTriggerSaved(context, trigger.profileId, t);
    }

    /**
     * Stores the trigger-count-changed flag in preferences. deleteTrigger, deleteProfile and
     * updateTrigger set it to true.
     */
    public void setDirty(boolean isDirty) {
        prefs.setTriggerCountChanged(isDirty);
    }

    /**
     * The flag is always stored. The "trigger_changed" broadcast is sent only when
     * updateActivation is true, and through LocalBroadcastManager it stays inside this app's
     * process.
     */
    public void notifyTriggersChanged(Context context, boolean updateActivation) {
        prefs.setTriggerChanged(updateActivation);
        if (updateActivation) {
            Intent intent = new Intent("trigger_changed");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public HashSet<String> getNotificationTriggers() {
        return prefs.getNotificationTriggers();
    }

    public void addNotificationTrigger(long triggerId, String value) {
        prefs.addNotificationTrigger(triggerId, value);
    }

    /**
     * Deletes one "id:value" entry. The value is dropped from the active notifications only when
     * no remaining entry refers to it. Example: with "3:x" and "-5:x" stored, removing 3's entry
     * leaves "-5:x", so x stays active.
     */
    public void removeNotificationTrigger(long triggerId, String value) {
        prefs.removeNotificationTrigger(triggerId, value);
        HashSet<String> activeNotifications = prefs.getActiveNotifications();

        if (activeNotifications.contains(value)) {
            boolean isReferenced = false;
            for (String key : getNotificationTriggers()) {
                String[] tokens = key.split(":");
                if (tokens[1].equals(value)) {
                    isReferenced = true;
                    break;
                }
            }
            if (!isReferenced) {
                prefs.removeActiveNotification(value);
            }
        }
    }

    public HashSet<Integer> getActivateAlarmIds() {
        return prefs.getActivateAlarms();
    }

    /**
     * Activation alarms use positive ids one above the current maximum, so {1, 3} gives 4 and an
     * empty set gives 1. The id is both the PendingIntent request code and an extra, and it is
     * recorded so that cancelAllAlarms can rebuild the same PendingIntent.
     */
    public void scheduleActivateAlarm(Context context, long time, long t) {
        HashSet<Integer> alarmIds = getActivateAlarmIds();
        int alarmId = 0;
        for (Integer id : alarmIds) {
            alarmId = id > alarmId ? id : alarmId;
        }
        alarmId++;
        Intent intent = new Intent("alarm_trigger_activate");
        intent.putExtra("t", t);
        intent.putExtra("alarmid", alarmId);
        PendingIntent pi = PendingIntent.getBroadcast(context,
                alarmId, intent, 0);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // RTC means the time is wall-clock milliseconds and the alarm does not wake the device.
        am.set(AlarmManager.RTC, time, pi);

        alarmIds.add(alarmId);
        setActivateAlarmIds(alarmIds);
    }

    public void removeActivateAlarmId(int alarmId) {
        prefs.removeActivateAlarm(alarmId);
    }

    public void setActivateAlarmIds(HashSet<Integer> activateAlarms) {
        prefs.setActivateAlarms(activateAlarms);
    }

    public void removeDeactivateAlarmId(int alarmId) {
        prefs.removeDeactivateAlarm(alarmId);
    }

    public void setDeactivateAlarmIds(HashSet<Integer> deactivateAlarms) {
        prefs.setDeactivateAlarms(deactivateAlarms);
    }

    public HashSet<Integer> getDeactivateAlarmIds() {
        return prefs.getDeactivateAlarms();
    }

    /**
     * Deactivation alarms mirror activation ones with negative ids one below the current minimum,
     * so {-2} gives -3 and an empty set gives -1. This keeps their request codes apart from the
     * positive activation ids.
     */
    public void scheduleDeactivateAlarm(Context context, long time, long t) {
        HashSet<Integer> alarmIds = getDeactivateAlarmIds();
        int alarmId = 0;
        for (Integer id : alarmIds) {
            alarmId = id < alarmId ? id : alarmId;
        }
        alarmId--;
        Intent intent = new Intent("alarm_trigger_deactivate");
        intent.putExtra("t", t);
        intent.putExtra("alarmid", alarmId);
        PendingIntent pi = PendingIntent.getBroadcast(context,
                alarmId, intent, 0);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, time, pi);

        alarmIds.add(alarmId);
        setDeactivateAlarmIds(alarmIds);
    }

    /**
     * Each PendingIntent is rebuilt from the action and the stored request code. Extras are not
     * compared when matching, so this matches the scheduled alarm and cancels it. Both id sets are
     * then cleared.
     */
    public void cancelAllAlarms(Context context) {
        for (Integer alarmId : getActivateAlarmIds()) {
            Intent intent = new Intent("alarm_trigger_activate");
            PendingIntent pi = PendingIntent.getBroadcast(context,
                    alarmId, intent, 0);
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
        }
        for (Integer alarmId : getDeactivateAlarmIds()) {
            Intent intent = new Intent("alarm_trigger_deactivate");
            PendingIntent pi = PendingIntent.getBroadcast(context,
                    alarmId, intent, 0);
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
        }
        prefs.clearAlarms();
    }

    public HashSet<String> getDirectTriggeredActions() {
        return prefs.getDirectTriggeredActions();
    }

    public HashSet<String> getActiveNotifications() {
        return prefs.getActiveNotifications();
    }

    public LinkedHashSet<Long> getActiveTriggerIds() {
        return prefs.getActiveTriggers();
    }

    public void setActiveTriggerIds(LinkedHashSet<Long> activeTriggers) {
        prefs.setActiveTriggers(activeTriggers);
    }

    public void clearActiveTriggerIds() {
        prefs.setActiveTriggers(new LinkedHashSet<Long>());
    }

    /**
     * Returns the distinct types of triggers that placed folder widgets show, in no fixed order.
     * The list is empty when no folder widget exists.
     */
    public ArrayList<Integer> getTriggerTypes(Context context) {
        ArrayList<TriggerRule> triggers = getTriggers(context);
        HashSet<Integer> types = new HashSet<Integer>();
        for (TriggerRule t : triggers) {
            types.add(t.type);
        }
        return new ArrayList<Integer>(types);
    }

    /**
     * Returns only triggers of profiles shown by folder widgets currently placed. Each widget
     * config's profileId is collected.
     */
    public ArrayList<TriggerRule> getTriggers(Context context) {
        WidgetConfigDatabase widgetConfDb = WidgetConfigDatabase.getInstance(context);
        HashSet<Long> folderIds = new HashSet<Long>();

        // Collect the ids of all folder widgets
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName widget = new ComponentName(context, FolderWidgetProvider.class);
        ArrayList<Integer> widgetIds = new ArrayList<Integer>();

        // Each widget id is boxed into a list because getWidgetConfigs takes an Integer array.
        for (int id : manager.getAppWidgetIds(widget)) {
            widgetIds.add(id);
        }

        HashMap<Integer, TriggerParams> triggerParams =
                widgetConfDb.getWidgetConfigs(widgetIds.toArray(new Integer[]{}), 1);

        // Several widgets may show the same profile; the HashSet keeps each profile id once.
        for (int widgetId : triggerParams.keySet()) {
            TriggerParams tp = triggerParams.get(widgetId);
            folderIds.add(tp.profileId);
        }

        return triggerStore.getTriggersForProfiles(folderIds);
    }

    /**
     * Always returns true.
     */
    public boolean isEnabled() {
        return true;
    }

    public void addDirectTriggeredAction(String value) {
        prefs.addDirectTriggeredAction(value);
    }

    public void removeDirectTriggeredAction(String value) {
        prefs.removeDirectTriggeredAction(value);
    }

    public void setMissingPermissions(ArrayList<Integer> missingPermissions) {
        prefs.setMissingPermissions(missingPermissions);
    }

    public ArrayList<Integer> getMissingPermissions() {
        return prefs.getMissingPermissions();
    }

    /**
     * Creates a profile with this name plus its default type 11 trigger, which includes this
     * app's own package. Returns the profile id, not the trigger id.
     */
    public long createProfile(Context context, String profileName) {
        // The profile row is inserted first, because the default trigger needs its id.
        long profileId = triggerStore.insertProfile(new IdGroup(profileName));
        TriggerRule trigger = new TriggerRule(context
                .getString(R.string.default_trigger_name), true,
                11,
                new String[]{},
                new String[]{context.getPackageName()},
                true, profileId);
        // The new trigger's id is used only for the widget notice; the caller gets the profile id.
        WidgetBroadcaster.notifyTriggerSaved(context, profileId, triggerStore.insertTrigger(trigger));
        return profileId;
    }
}
