/*
 * Runs as a long-lived Android service that keeps the set of active trigger rule ids in step with
 * the device's state. It loads rules through TriggerManager, registers a system receiver for the
 * broadcast actions those rule types need, and decides for each rule whether it is active.
 * State-based types are queried directly in applyTriggerType. Event-based types are turned into
 * MatchRequest objects by ConfigReceiver and applied by handleEvent. Location rules go through
 * Play services geofences once the location client is ready. Every activation change passes
 * through activateTrigger or deactivateTrigger, which persist activeTriggerIds, update widgets and
 * broadcast "trigger_status_changed"; onStartCommand rebuilds all state, while reloadTriggers
 * diffs a fresh load against the current list.
 */
package com.melnovik.backgroundservice;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melnovik.MainActivity;
import com.melnovik.R;
import com.melnovik.model.CombinedTriggerConstraints;
import com.melnovik.model.MatchRequest;
import com.melnovik.model.TriggerRule;
import com.melnovik.model.TriggerUtils;
import com.melnovik.trigger.TriggerManager;
import com.melnovik.util.MiscUtils;
import com.melnovik.util.OpeningHours;
import com.melnovik.widget.WidgetBroadcaster;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Background service that listens for various intents and messages, coordinates triggers and notifies controllers about the current state.
 */
public abstract class TriggerService extends LocationService {

    /**
     * Created on the thread that builds the service and used only to post the delayed Wi-Fi
     * recheck, so that cancelWifiCheck can remove the same Runnable from the same queue.
     */
    private final Handler handler = new Handler();

    /**
     * Obtained in onCreate; every other method assumes it is already set.
     */
    protected TriggerManager triggerManager;
    /**
     * Built lazily on the first scheduleWifiCheck and reused afterwards, so removeCallbacks always
     * targets the one instance that may be queued.
     */
    private Runnable wifiCheckTask;
    /**
     * Network id of the Wi-Fi network last reported as connected, or -1 when none is known.
     * parseEvent uses it to ignore repeated connect events for the same network and to send a
     * deactivation before switching to another one.
     */
    private int currentWifiNetworkId = -1;
    /**
     * True from posting the delayed Wi-Fi check until it runs or is cancelled, which keeps at most
     * one check queued.
     */
    private boolean wifiCheckPending = false;

    /**
     * Counts Bluetooth profile replies, plus a refused request, for the current poll; the poll
     * result is applied once the count reaches 5, one per requested profile.
     */
    private int bluetoothProfilesConnected = 0;
    /**
     * Addresses gathered across all profile replies of the current Bluetooth poll; a new set is
     * created each time a poll starts.
     */
    private HashSet<String> connectedBluetoothDevices;
    /**
     * Set at start when location rules need an initial position check; onLocationReady consumes it
     * once, after the geofences are added.
     */
    private boolean locationCheckPending = false;
    /**
     * Set when a reload drops a location rule, so onLocationReady removes the registered geofences
     * even when no new ones remain to be added.
     */
    private boolean geofenceRemoved = false;

    /**
     * Rebuilt from the type-5 rules on every start or reload and registered by onLocationReady in
     * one request.
     */
    private final ArrayList<Geofence> geofences = new ArrayList<Geofence>();

    /**
     * Current runnable rules, virtual sub-triggers included. reloadTriggers refills this same list
     * only after comparing it with the fresh load.
     */
    protected ArrayList<TriggerRule> triggers;

    /**
     * Ids of the currently active rules, both stored and virtual, kept in insertion order. Each
     * change is persisted to TriggerManager and broadcast.
     */
    private final LinkedHashSet<Long> activeTriggerIds = new LinkedHashSet<Long>();

    private LocalBroadcastManager broadcastManager;
    /**
     * Subclass-supplied receiver for in-app broadcasts sent through LocalBroadcastManager.
     */
    private TriggerReceiver triggerReceiver;
    /**
     * System-wide receiver whose filter matches the current rule types; it is rebuilt on each
     * start and reload and stays null when no action is needed.
     */
    private ConfigReceiver configReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        triggerManager = TriggerManager.getInstance(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Registering through LocalBroadcastManager means only broadcasts sent inside this app
        // process reach the receiver.
        triggerReceiver = createReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("trigger_changed");
        filter.addAction("notification_posted");
        filter.addAction("notification_removed");
        filter.addAction("ping_status");
        broadcastManager.registerReceiver(triggerReceiver, filter);

        // Prepares the location client through the inherited helper; onLocationReady later checks
        // apiClient.isConnected() before using it.
        createApiClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Each start command rebuilds all state from scratch: alarms are cancelled, active ids are
        // cleared both locally and in TriggerManager, the Wi-Fi id is forgotten and the geofences
        // are dropped, so the pass that follows derives everything again. Widgets are told to
        // refresh so they stop showing the old state.
        triggerManager.cancelAllAlarms(getBaseContext());
        activeTriggerIds.clear();
        triggerManager.clearActiveTriggerIds();
        currentWifiNetworkId = -1;
        geofences.clear();
        WidgetBroadcaster.notifyAllFolderWidgets(getApplicationContext());

        triggers = loadTriggers();

        // With no runnable rules, either because none are stored or because all are blocked by
        // missing permissions, the service stops itself and asks not to be restarted.
        if (triggers.size() == 0) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // A set is used so that actions shared by several rules of the same type are added to the
        // filter only once.
        HashSet<String> actions = new HashSet<>();
        for (TriggerRule t : triggers) {
            // Type-5 rules become geofences and type-7 rules get their alarms scheduled; every
            // rule, whatever its type, contributes its type's broadcast actions.
            if (t.type == 5) {
                geofences.add(new GeofenceSpec(t.id, t.params).buildGeofence());
            } else if (t.type == 7) {
                triggerManager.scheduleAlarms(getApplicationContext(), t.id, t.params);
            }

            actions.addAll(Arrays.asList(TriggerUtils.getActions(this, t.type)));
        }

        // Register the receiver for trigger and configuration change broadcasts.
        if (configReceiver != null) {
            // Any receiver from an earlier start command is removed first, so exactly one
            // ConfigReceiver is registered at a time.
            unregisterReceiver(configReceiver);
            configReceiver = null;
        }

        // The homescreen_rotation_enabled preference adds ACTION_CONFIGURATION_CHANGED so
        // ConfigReceiver can refresh folder widgets. The receiver is registered only if at least
        // one action is needed.
        boolean allowHomescreenRotation = triggerManager.getPrefs().getBooleanPref("homescreen_rotation_enabled", false);
        if (allowHomescreenRotation || actions.size() > 0) {
            IntentFilter configReceiverIntentFilter = new IntentFilter();

            if (allowHomescreenRotation) {
                configReceiverIntentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            }

            for (String action : actions) {
                configReceiverIntentFilter.addAction(action);
            }

            configReceiver = new ConfigReceiver();
            registerReceiver(configReceiver, configReceiverIntentFilter);
        }

        // Initial evaluation: state-based types, and the extra types the subclass returns from
        // getActiveTypes, are queried now. Type 5 is not queried here; instead it sets
        // locationCheckPending so the last known position is checked once the geofences are
        // registered.
        HashSet<Integer> activeTypes = getActiveTypes();
        for (int triggerType : getTriggerTypes()) {
            if (TriggerUtils.isStateBased(triggerType) || activeTypes.contains(triggerType)) {
                if (triggerType == 5) {
                    locationCheckPending = true;
                } else {
                    applyTriggerType(triggerType, getTriggersOfType(triggerType));
                }
            }
        }

        // The location client is needed both for adding geofences and for removing the old ones.
        if (geofences.size() > 0 || geofenceRemoved) {
            connectOrRequestLocation();
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // configReceiver is null when no actions were needed, and broadcastManager is null if
        // onCreate did not get that far; both are guarded.
        if (configReceiver != null) {
            unregisterReceiver(configReceiver);
        }

        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(triggerReceiver);
        }
        super.onDestroy();
    }

    /**
     * Hook for subclasses, called after a saved rule, not a virtual sub-trigger, becomes active;
     * the default does nothing.
     */
    protected void onTriggersActivated() {
        // Do nothing.
    }

    /**
     * Private and empty, so calling it on deactivation has no effect.
     */
    private void onTriggersDeactivated() {
        // Do nothing.
    }

    /**
     * Called by ConfigReceiver with the rule id just before a type-8 rule is activated by a
     * broadcast.
     */
    protected void onTriggerSuspended(long triggerId) {
        // Do nothing.
    }

    /**
     * Called during reload when an active rule keeps its type and params but differs in other ways
     * and is saved.
     */
    protected void onTriggerUpdated(TriggerRule newTrigger, TriggerRule oldTrigger) {
        // Do nothing.
    }

    /**
     * Returns the stored rules plus the virtual sub-triggers of multi-triggers, minus every rule
     * whose type lacks a granted permission. As side effects it stores the missing permissions and
     * posts a warning notification when anything is blocked.
     */
    private ArrayList<TriggerRule> loadTriggers() {
        ArrayList<TriggerRule> runnableTriggers = new ArrayList<TriggerRule>();

        // Load triggers.
        ArrayList<TriggerRule> dbTriggers = triggerManager.getTriggers(getApplicationContext());

        // Extract virtual triggers from multi triggers.
        ArrayList<TriggerRule> virtualTriggers = new ArrayList<TriggerRule>();
        for (TriggerRule t : dbTriggers) {
            // Type-13 rules expand into virtual rules through MiscUtils. These are appended to the
            // same list so they pass through the same permission filter.
            if (t.type == 13) {
                virtualTriggers.addAll(MiscUtils.createVirtualTriggers(t.id, t.params));
            }
        }
        dbTriggers.addAll(virtualTriggers);

        // Find trigger types with missing permissions.
        HashSet<Integer> requestedTypes = new HashSet<Integer>();
        for (TriggerRule t : dbTriggers) {
            requestedTypes.add(t.type);
        }

        ArrayList<Integer> deniedTypes = new ArrayList<Integer>();
        ArrayList<Integer> missingPermissions = new ArrayList<Integer>();
        // Permissions are checked once per distinct type, and types whose getSubtype is -1 are not
        // checked at all. A denied type drops every rule of that type; for example, with two
        // type-5 rules and the permission refused, 5 is added to deniedTypes once and both rules
        // are left out.
        for (int type : requestedTypes) {
            int permissionType = TriggerUtils.getSubtype(type);
            if (permissionType != -1 &&
                    ContextCompat.checkSelfPermission(getApplication(), TriggerUtils.getPermission(permissionType)) != PackageManager.PERMISSION_GRANTED) {
                deniedTypes.add(type);
                missingPermissions.add(permissionType);
            }
        }

        // Notify user about missing permissions.
        if (deniedTypes.size() > 0) {
            // Written before the notification is built, so the stored list reflects this load.
            triggerManager.getPrefs().setMissingPermissions(missingPermissions);

            String notificationText, targetName;
            // A single denied type names its permission label in the title; several denied types
            // get the generic text.
            if (deniedTypes.size() == 1) {
                Integer t = deniedTypes.get(0);
                targetName = TriggerUtils.getPermissionLabel(getApplicationContext(), TriggerUtils.getSubtype(t));
                notificationText = getString(R.string.notification_permission_missing_tile_single, targetName);
            } else {
                notificationText = getString(R.string.notification_permission_missing_tile_multiple);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_warning_white_24dp)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.caw_colorAccent))
                    .setContentTitle(notificationText).setContentText(getString(R.string.notification_permission_missing_subtitle)).setAutoCancel(true);

            // The back stack built from MainActivity's declared parents gives correct Up
            // navigation when the notification is tapped.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(new Intent(this, MainActivity.class));
            notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The fixed notification id means repeated loads replace the same notification instead
            // of stacking new ones.
            manager.notify(1000, notificationBuilder.build());
        }

        // Load valid trigger types.
        for (TriggerRule t : dbTriggers) {
            // contains compares boxed Integer values, so t.type matches by number.
            if (!deniedTypes.contains(t.type)) {
                runnableTriggers.add(t);
            }
        }

        // Update widget missing permissions.
        ArrayList<Integer> knownPermissionUnsatisfied = triggerManager.getPrefs().getMissingPermissions();
        // The two lists are compared by joining their entries into strings, and prefs are written
        // only when those strings differ. This is the step that clears the stored list once
        // nothing is denied any more.
        if (!TextUtils.join("", missingPermissions).equals(TextUtils.join("", knownPermissionUnsatisfied))) {
            triggerManager.getPrefs().setMissingPermissions(missingPermissions);
        }

        return runnableTriggers;
    }

    /**
     * Handles "trigger_changed": loads a fresh list; rebuilds geofences, alarms and the receiver;
     * deactivates rules that changed substantially or disappeared; re-evaluates multi-triggers;
     * and only then swaps the new list in. With reset false it also re-queries location and
     * state-based types.
     */
    private void reloadTriggers(boolean reset) {
        ArrayList<TriggerRule> newTriggers = loadTriggers();
        int triggerCount = newTriggers.size();

        if (triggerCount == 0) {
            // When nothing is runnable, only the persisted ids are cleared before stopping; the
            // local active set is left as it is.
            triggerManager.clearActiveTriggerIds();
            stopSelf();
        } else {
            // Unlike onStartCommand, activeTriggerIds is kept, so active rules that did not change
            // stay active without a deactivate and activate cycle. Only the Wi-Fi id, the
            // geofences and the alarms are reset.
            currentWifiNetworkId = -1;
            HashSet<Long> knownIds = new HashSet<>();
            geofences.clear();
            triggerManager.cancelAllAlarms(getApplicationContext());

            HashSet<String> actions = new HashSet<>();
            for (TriggerRule t : newTriggers) {
                knownIds.add(t.id);

                if (t.type == 5) {
                    geofences.add(new GeofenceSpec(t.id, t.params).buildGeofence());
                } else if (t.type == 7) {
                    triggerManager.scheduleAlarms(getApplicationContext(), t.id, t.params);
                }

                // findTrigger still searches the old list at this point, because triggers is
                // replaced later. When the type and params match, onTriggerUpdated is called only
                // for a saved rule that is not equal to its previous version; any other change
                // deactivates the rule.
                if (activeTriggerIds.contains(t.id)) {
                    // Active trigger was reloaded; compare it with the previous version.
                    TriggerRule oldTrigger = findTrigger(t.id);
                    if (oldTrigger != null) {
                        if (t.matchesTypeAndParams(oldTrigger)) {
                            if (!(t.isUnsaved() || t.equals(oldTrigger))) {
                                onTriggerUpdated(t, oldTrigger);
                            }
                        } else {
                            // If multi-trigger, deactivate its active sub-triggers.
                            if (oldTrigger.type == 13) {
                                // For a changed multi-trigger, the old version's child ids, params
                                // indices 1 to length-1, are removed straight from the active set.
                                // The set is persisted and broadcast only if at least one child
                                // was there; the parent itself is deactivated next.
                                boolean update = false;
                                for (int i = 1; i < oldTrigger.params.length; i++) {
                                    long id = MiscUtils.getVirtualId(oldTrigger.id, i);
                                    if (activeTriggerIds.contains(id)) {
                                        update = true;
                                        activeTriggerIds.remove(id);
                                    }
                                }
                                if (update) {
                                    triggerManager.setActiveTriggerIds(activeTriggerIds);
                                    broadcastStatus();
                                }
                            }

                            // Trigger was substantially changed. Deactivate it.
                            deactivateTrigger(t, false);
                        }
                    }
                }

                // Collect the broadcast actions of the trigger types.
                actions.addAll(Arrays.asList(TriggerUtils.getActions(this, t.type)));
            }

            // The receiver is rebuilt the same way as in onStartCommand, so its filter follows the
            // new set of rule types.
            if (configReceiver != null) {
                unregisterReceiver(configReceiver);
                configReceiver = null;
            }

            boolean allowHomescreenRotation = triggerManager.getPrefs().getBooleanPref("homescreen_rotation_enabled", false);
            if (allowHomescreenRotation || actions.size() > 0) {
                IntentFilter configReceiverIntentFilter = new IntentFilter();

                if (allowHomescreenRotation) {
                    configReceiverIntentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
                }

                for (String action : actions) {
                    configReceiverIntentFilter.addAction(action);
                }

                configReceiver = new ConfigReceiver();
                registerReceiver(configReceiver, configReceiverIntentFilter);
            }

            // Find deleted triggers.
            for (TriggerRule oldTrigger : triggers) {
                // An old rule whose id is missing from the fresh load has been deleted. Type 5
                // flags the geofences for removal, and type 13 clears its active children; any
                // deleted rule is then deactivated.
                if (!knownIds.contains(oldTrigger.id)) {
                    switch (oldTrigger.type) {
                        case 5:
                            geofenceRemoved = true;
                            break;

                        // If removed ID is a multi-trigger clear all child triggers.
                        case 13:
                            boolean update = false;
                            for (int i = 1; i < oldTrigger.params.length; i++) {
                                long id = MiscUtils.getVirtualId(oldTrigger.id, i);
                                if (activeTriggerIds.contains(id)) {
                                    update = true;
                                    activeTriggerIds.remove(id);
                                }
                            }
                            if (update) {
                                triggerManager.setActiveTriggerIds(activeTriggerIds);
                                broadcastStatus();
                            }
                            break;
                    }

                    deactivateTrigger(oldTrigger, true);
                }
            }

            // Re-evaluate multi-triggers.
            for (TriggerRule t : newTriggers) {
                // Parents are re-evaluated from the current active set before the swap. A parent
                // whose children were just cleared therefore gets its state recomputed according
                // to its mode.
                if (t.type == 13) {
                    applyTriggerPolicy(t);
                }
            }

            // Replace triggers.
            triggers.clear();
            // The list is refilled in place, so the field keeps the same object.
            triggers.addAll(newTriggers);

            // Refresh non-intent-based triggers.
            if (!reset) {
                // getTriggersOfType now reads the new list. Event-based types are not queried
                // here; they keep their state until their next broadcast arrives.
                if (geofences.size() > 0 || geofenceRemoved) {
                    connectOrRequestLocation();
                }

                for (int triggerType : getTriggerTypes()) {
                    if (TriggerUtils.isStateBased(triggerType)) {
                        applyTriggerType(triggerType, getTriggersOfType(triggerType));
                    }
                }
            }
        }
    }

    /**
     * Linear filter that returns a new list on each call, empty when no rule has the type.
     */
    private ArrayList<TriggerRule> getTriggersOfType(int triggerType) {
        ArrayList<TriggerRule> validTriggers = new ArrayList<TriggerRule>();
        for (TriggerRule t : triggers) {
            if (t.type == triggerType) {
                validTriggers.add(t);
            }
        }
        return validTriggers;
    }

    /**
     * Called once from onCreate, and the receiver it returns is registered for the local actions.
     */
    protected abstract TriggerReceiver createReceiver();

    /**
     * Types in this set are evaluated at start even when they are not state-based.
     */
    protected abstract HashSet<Integer> getActiveTypes();

    @Override
    protected void onLocationReady() {
        if (apiClient.isConnected()) {
            if (geofences.size() > 0 || geofenceRemoved) {
                // The same action and request code are used in the PROVIDERS_CHANGED branch, so
                // the removeGeofences call there targets this registration.
                PendingIntent intent = PendingIntent.getBroadcast(this, 0, new Intent("geo_fence"), 0);

                if (geofenceRemoved) {
                    LocationServices.GeofencingApi.removeGeofences(apiClient, intent);
                }

                // Without ACCESS_FINE_LOCATION no geofences are added, and locationCheckPending
                // stays set for a later call.
                if (geofences.size() > 0 && ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationServices.GeofencingApi.addGeofences(apiClient, new GeofencingRequest.Builder().addGeofences(geofences).build(), intent);

                    if (locationCheckPending) {
                        locationCheckPending = false;

                        Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                        if (location != null) {
                            // The last fix is used only if it is under 5 minutes old; integer
                            // division truncates, so 299,999 ms counts as 4 minutes and is used. A
                            // fix 7 minutes old, or no fix at all, starts location updates
                            // instead.
                            long diffInMillis = System.currentTimeMillis() - location.getTime();
                            int diffInMinutes = (int) (diffInMillis / 1000 / 60);

                            if (diffInMinutes < 5) {
                                handleLocation(location);
                            } else {
                                startLocationUpdates();
                            }
                        } else {
                            startLocationUpdates();
                        }
                    }
                }
            }

            // With no geofences left, location updates are not needed.
            if (geofences.size() == 0) {
                stopLocationUpdates();
            }
        }
    }

    @Override
    protected void handleLocation(Location location) {
        ArrayList<TriggerRule> triggers = getTriggersOfType(5);
        for (TriggerRule trigger : triggers) {
            Double latitude = Double.valueOf(trigger.params[0]);
            Double longitude = Double.valueOf(trigger.params[1]);
            float radius = Float.valueOf(trigger.params[2]);

            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distance);

            setTriggerState(trigger, distance[0] <= radius);
        }
    }

    /**
     * Receives the system broadcasts chosen by the current rule types and dispatches on the
     * action: named activate and deactivate actions, alarms, geofences, configuration and provider
     * changes, and finally the generic device events.
     */
    public class ConfigReceiver extends BroadcastReceiver {

        /**
         * The resource strings are read when the receiver is constructed.
         */
        private final String activateAction = getApplicationContext().getResources().getString(R.string.config_intent_trigger_action_activate);
        private final String deactivateAction = getApplicationContext().getResources().getString(R.string.config_intent_trigger_action_deactivate);

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Extra "t" names a type-8 rule by its params[0]. The loop runs to the end, so when
            // several rules share a name the last one wins.
            if (action.equals(activateAction) || action.equals(deactivateAction)) {
                String intentTriggerName = intent.getStringExtra("t");
                boolean activate = action.equals(activateAction);

                TriggerRule trigger = null;
                for (TriggerRule i : triggers) {
                    if (i.type == 8 && i.params.length > 0 && i.params[0].equals(intentTriggerName)) {
                        trigger = i;
                    }
                }

                if (trigger != null) {
                    // On activation, the rule id is passed to onTriggerSuspended before its state
                    // changes.
                    if (activate) {
                        onTriggerSuspended(trigger.id);
                    }

                    setTriggerState(trigger, activate);
                }
            } else if (action.equals("alarm_trigger_activate") || action.equals("alarm_trigger_deactivate")) {
                // Extras carry the rule id in "t" and the alarm id in "alarmid"; the alarm id is
                // first removed from the matching activate or deactivate bookkeeping. The state
                // changes only when the alarm's direction agrees with OpeningHours.isOpen right
                // now; for example, an activate alarm while isOpen is false changes nothing.
                Bundle args = intent.getExtras();
                long triggerId = args.getLong("t");
                int alarmId = args.getInt("alarmid");
                boolean activate = action.equals("alarm_trigger_activate");
                if (activate) {
                    triggerManager.removeActivateAlarmId(alarmId);
                } else {
                    triggerManager.removeDeactivateAlarmId(alarmId);
                }

                TriggerRule trigger = findTrigger(triggerId);
                if (trigger != null && trigger.type == 7) {
                    boolean open = OpeningHours.isOpen(trigger.params);

                    if (activate && open) {
                        setTriggerState(trigger, true);
                    } else if (!activate && !open) {
                        setTriggerState(trigger, false);
                    }

                    // Each deactivate alarm schedules the rule's next alarms.
                    if (!activate) {
                        triggerManager.scheduleAlarms(getApplicationContext(), trigger.id, trigger.params);
                    }
                }
            } else if (action.equals("geo_fence")) {
                GeofencingEvent geoEvent = GeofencingEvent.fromIntent(intent);
                // Only error code 1000 deactivates every type-5 rule; other errors leave the
                // states as they are.
                if (geoEvent.hasError()) {
                    // Geofencing is not available.
                    if (geoEvent.getErrorCode() == 1000) {
                        for (TriggerRule t : getTriggersOfType(5)) {
                            setTriggerState(t, false);
                        }
                    }
                } else {
                    // Only an ENTER transition activates; EXIT, and any other value, deactivates.
                    // The request id is the rule id written as a decimal string by GeofenceSpec
                    // and parsed back here.
                    int state = geoEvent.getGeofenceTransition();

                    for (Geofence fence : geoEvent.getTriggeringGeofences()) {
                        int fenceId = Integer.valueOf(fence.getRequestId());
                        TriggerRule trigger = findTrigger(fenceId);
                        if (trigger != null && trigger.type == 5) {
                            setTriggerState(trigger, state == Geofence.GEOFENCE_TRANSITION_ENTER);
                        }
                    }
                }
            } else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                // Reached only when the homescreen_rotation_enabled preference added this action
                // to the filter.
                WidgetBroadcaster.refreshFolderWidgets(getApplicationContext());
            } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // When GPS is enabled and geofences exist, they are registered again by removing
                // and re-adding them with the same PendingIntent.
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && geofences.size() > 0) {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Intent refreshIntent = new Intent("geo_fence");
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, refreshIntent, 0);
                        LocationServices.GeofencingApi.removeGeofences(apiClient, pendingIntent);
                        LocationServices.GeofencingApi.addGeofences(apiClient, new GeofencingRequest.Builder().addGeofences(geofences).build(), pendingIntent);
                    }
                }
            } else {
                // Any other action goes to parseEvent and, if it maps to a rule type, is matched
                // against every rule.
                MatchRequest eventMatch = parseEvent(intent);
                if (eventMatch != null) {
                    handleEvent(eventMatch);
                }
            }
        }

        /**
         * Maps a broadcast to a MatchRequest for types 3, 4, 1, 2 or 6 by checking which type's
         * action list holds the action; the first type that matches wins. Returns null when the
         * event changes nothing.
         */
        private MatchRequest parseEvent(Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            MatchRequest result = null;
            if (isTriggerType(action, 3)) {
                // Turning the adapter off yields a deactivation with a single-element params array
                // holding null; other adapter states yield null. Other actions carry a device
                // address, and only ACTION_ACL_CONNECTED activates.
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

                    if (state == BluetoothAdapter.STATE_OFF) {
                        result = new MatchRequest(3, new String[1], false);
                    }
                } else {
                    BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    result = new MatchRequest(3);
                    result.params = new String[]{device.getAddress()};
                    result.activate = action.equals(BluetoothDevice.ACTION_ACL_CONNECTED);
                }
            } else if (isTriggerType(action, 4)) {
                // A connection cancels any pending recheck. The same network id as the current one
                // returns null. A different id first sends an immediate deactivation for the
                // previous network, if one is known, then activates the new one; for example,
                // current 3 and connecting to 7 sends a deactivation, then an activation with "7",
                // and current becomes 7.
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo info = extras.getParcelable(WifiManager.EXTRA_NETWORK_INFO);

                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        cancelWifiCheck();

                        WifiInfo wifiInfo = extras.getParcelable(WifiManager.EXTRA_WIFI_INFO);
                        int networkId = wifiInfo.getNetworkId();

                        if (networkId != -1) {
                            if (networkId != currentWifiNetworkId) {
                                if (currentWifiNetworkId != -1) {
                                    handleEvent(new MatchRequest(4, new String[1], false));
                                }
                                result = new MatchRequest(4);
                                result.params = new String[]{String.valueOf(wifiInfo.getNetworkId())};
                                result.activate = true;
                                currentWifiNetworkId = networkId;
                            }
                        }
                    } else if (currentWifiNetworkId != -1) {
                        // A disconnect while Wi-Fi stays enabled schedules a check 10 seconds
                        // later instead of deactivating at once; a reconnect in that window
                        // cancels the check.
                        if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                            if (wifiManager.isWifiEnabled()) {
                                // Check the connection again later and ignore the change if a network is connected by then.
                                scheduleWifiCheck();
                            }
                        }
                    }
                } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    int state = extras.getInt(WifiManager.EXTRA_WIFI_STATE);

                    // Disabling Wi-Fi deactivates immediately and forgets the network id.
                    if (state == WifiManager.WIFI_STATE_DISABLED) {
                        cancelWifiCheck();

                        result = new MatchRequest(4);
                        result.params = new String[1];
                        result.activate = false;
                        currentWifiNetworkId = -1;
                    }
                }
            } else if (isTriggerType(action, 1)) {
                // The int extra "microphone" becomes the single param as a string, and the rule
                // activates when the "state" extra is 1.
                result = new MatchRequest(1);
                result.params = new String[]{String.valueOf(extras.getInt("microphone"))};
                result.activate = extras.getInt("state") == 1;
            } else if (isTriggerType(action, 2)) {
                // ACTION_POWER_CONNECTED activates; any other charger action deactivates, and no
                // params are sent.
                result = new MatchRequest(2);
                result.params = new String[0];
                result.activate = action.equals(Intent.ACTION_POWER_CONNECTED);
            } else if (isTriggerType(action, 6)) {
                // Only the OFFHOOK state activates; every other call state deactivates.
                String state = extras.getString(TelephonyManager.EXTRA_STATE);
                result = new MatchRequest(6);
                result.params = new String[0];
                result.activate = state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK);
            }

            return result;
        }

        /**
         * Linear search of the type's action list; returns false when the list is empty.
         */
        private boolean isTriggerType(String receivedAction, int validTriggerType) {
            boolean found = false;
            String[] actions = TriggerUtils.getActions(getApplicationContext(), validTriggerType);

            for (String action : actions) {
                if (action.equals(receivedAction)) {
                    found = true;
                    break;
                }
            }

            return found;
        }
    }

    /**
     * Queries the current device state for one type and applies it to each given rule. Types
     * without a case here, such as 1 and 5, are left unchanged.
     */
    private void applyTriggerType(int triggerType, ArrayList<TriggerRule> triggers) {
        switch (triggerType) {
            // Charger.
            case 2:
                // Passing a null receiver returns the sticky battery intent without registering
                // anything. Only AC or USB plugs count as charging; any other value, including the
                // default -1, counts as not charging.
                IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                Intent batteryStatus = registerReceiver(null, batteryFilter);

                int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean charging = chargePlug == BatteryManager.BATTERY_PLUGGED_AC || chargePlug == BatteryManager.BATTERY_PLUGGED_USB;

                for (TriggerRule trigger : triggers) {
                    setTriggerState(trigger, charging);
                }
                break;
            // Wi-Fi network.
            case 4:
                // When Wi-Fi is disabled the active id is taken as -1. The comparison with
                // Integer.valueOf unboxes, so the match is numeric.
                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();

                int activeNetworkId = wifiManager.isWifiEnabled() ? connectionInfo.getNetworkId() : -1;

                for (TriggerRule trigger : triggers) {
                    setTriggerState(trigger, activeNetworkId == Integer.valueOf(trigger.params[0]));
                }
                break;
            // Bluetooth device.
            case 3:
                // When the adapter is enabled, five profile proxies are requested asynchronously;
                // each reply adds its connected devices, and the result is applied in the reply
                // that brings the count to 5. When it is disabled, every given rule is deactivated
                // at once.
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter.isEnabled()) {
                    connectedBluetoothDevices = new HashSet<String>();
                    bluetoothProfilesConnected = 0;

                    final BluetoothProfile.ServiceListener bluetoothListener = new BluetoothProfile.ServiceListener() {

                        @Override
                        public void onServiceDisconnected(int profile) {
                        }

                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            // Counted before reading the devices, so the threshold check in this
                            // same reply includes them.
                            bluetoothProfilesConnected++;

                            for (BluetoothDevice connectedDevice : proxy.getDevicesMatchingConnectionStates(new int[]{BluetoothProfile.STATE_CONNECTED})) {
                                connectedBluetoothDevices.add(connectedDevice.getAddress());
                            }

                            // Check once all profiles are fetched.
                            if (bluetoothProfilesConnected >= 5) {
                                updateBluetoothState(connectedBluetoothDevices);
                            }

                            // The proxy is closed after reading, so it is not held between polls.
                            adapter.closeProfileProxy(profile, proxy);
                        }
                    };
                    // Android 10 and later refuse the health profile and never answer for it, so
                    // it then counts as answered.
                    if (!adapter.getProfileProxy(this, bluetoothListener, BluetoothProfile.HEALTH)) {
                        bluetoothProfilesConnected++;
                    }
                    // Each of these four requests must reply for the count to reach 5.
                    adapter.getProfileProxy(this, bluetoothListener, BluetoothProfile.HEADSET);
                    adapter.getProfileProxy(this, bluetoothListener, BluetoothProfile.A2DP);
                    // Input device profile.
                    adapter.getProfileProxy(this, bluetoothListener, 4);
                    // PAN profile.
                    adapter.getProfileProxy(this, bluetoothListener, 5);
                } else {
                    for (TriggerRule trigger : triggers) {
                        setTriggerState(trigger, false);
                    }
                }
                break;
            // Phone call.
            case 6:
                TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

                // Only OFFHOOK counts as in a call.
                boolean inCall = phoneManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;

                for (TriggerRule trigger : triggers) {
                    setTriggerState(trigger, inCall);
                }
                break;
            // Local intent.
            case 8:
                // A rule is active when its params[0] is among the names TriggerManager holds as
                // directly triggered.
                HashSet<String> activeIntents = triggerManager.getDirectTriggeredActions();

                for (TriggerRule trigger : triggers) {
                    setTriggerState(trigger, activeIntents.contains(trigger.params[0]));
                }
                break;
            // Always active.
            case 9:
                // Rules of type 9 are set active on every evaluation.
                for (TriggerRule trigger : triggers) {
                    setTriggerState(trigger, true);
                }
                break;
            // Opening hours.
            case 7:
                boolean activeFreebusy;
                for (TriggerRule trigger : triggers) {
                    // Each rule is checked against its own opening hours at this moment.
                    activeFreebusy = OpeningHours.isOpen(trigger.params);
                    setTriggerState(trigger, activeFreebusy);
                }
                break;
            // Notification.
            case 10:
                // A rule is active when its params[0] is among the active notifications
                // TriggerManager reports.
                HashSet<String> activeNotifications = triggerManager.getActiveNotifications();

                for (TriggerRule trigger : triggers) {
                    setTriggerState(trigger, activeNotifications.contains(trigger.params[0]));
                }
                break;
        }
    }

    /**
     * Applies current Bluetooth state to all Bluetooth triggers.
     *
     * @param activeDevices Addresses of all currently connected devices.
     */
    private void updateBluetoothState(HashSet<String> activeDevices) {
        // The connected addresses are stored in prefs and then joined with the stored hidden
        // device addresses. A rule whose params[0] address is in either set is activated, and all
        // other type-3 rules are deactivated.
        triggerManager.getPrefs().setDiscoverableBtDevices(activeDevices);
        HashSet<String> activeFixtures = triggerManager.getPrefs().getActiveHiddenBtDevices();

        HashSet<String> activeTriggers = new HashSet<String>();
        activeTriggers.addAll(activeDevices);
        activeTriggers.addAll(activeFixtures);

        boolean active;

        for (TriggerRule trigger : getTriggersOfType(3)) {
            active = activeTriggers.contains(trigger.params[0]);
            setTriggerState(trigger, active);
        }
    }

    /**
     * Adds or removes a trigger from the active collection as needed.
     *
     * @param state True if condition is active, false otherwise.
     */
    private void setTriggerState(TriggerRule trigger, boolean state) {
        // Both branches do nothing when the rule is already in the requested state.
        if (state) {
            activateTrigger(trigger);
        } else {
            deactivateTrigger(trigger, false);
        }
    }

    /**
     * Applies an event to all triggers.
     *
     * @param eventMatch Details of the event that has been triggered.
     */
    private void handleEvent(MatchRequest eventMatch) {
        // Every rule is asked to match the event; any result other than activate or deactivate
        // leaves that rule as it is.
        for (TriggerRule trigger : triggers) {
            TriggerRule.MatchResult matchResult = trigger.match(eventMatch);
            if (matchResult == TriggerRule.MatchResult.MATCH_ACTIVATE) {
                activateTrigger(trigger);
            } else if (matchResult == TriggerRule.MatchResult.MATCH_DEACTIVATE) {
                deactivateTrigger(trigger, false);
            }
        }
    }

    protected void deactivateTrigger(TriggerRule trigger, boolean removed) {
        // Does nothing if the rule is not active. For an unsaved rule, that is a virtual
        // sub-trigger, the parent is re-evaluated instead of widgets being notified; the parent's
        // own status broadcast then comes before this one, so one change can send two broadcasts.
        if (activeTriggerIds.contains(trigger.id)) {
            activeTriggerIds.remove(trigger.id);
            triggerManager.setActiveTriggerIds(activeTriggerIds);

            if (trigger.isUnsaved()) {
                updateTriggerState(trigger);
            } else {
                onTriggersDeactivated();

                WidgetBroadcaster.notifyItemRemoved(getApplicationContext(), trigger);
            }
            broadcastStatus();
        }
    }

    protected void activateTrigger(TriggerRule trigger) {
        // Mirror of deactivateTrigger: a rule that is already active is ignored, and an unsaved
        // rule re-evaluates its parent before the status broadcast.
        if (!activeTriggerIds.contains(trigger.id)) {

            activeTriggerIds.add(trigger.id);
            triggerManager.setActiveTriggerIds(activeTriggerIds);

            if (trigger.isUnsaved()) {
                updateTriggerState(trigger);
            } else {
                onTriggersActivated();

                WidgetBroadcaster.notifyItemUpdated(getApplicationContext(), trigger);
            }
            broadcastStatus();
        }
    }

    private void updateTriggerState(TriggerRule subTrigger) {
        // The parent is found through MiscUtils.getParentId; a missing parent gives null, which
        // applyTriggerPolicy ignores.
        TriggerRule multiTrigger = findTrigger(MiscUtils.getParentId(subTrigger.id));
        applyTriggerPolicy(multiTrigger);
    }

    /**
     * params[0] holds the mode and the children sit at indices 1 upward. MODE_FIRST activates only
     * when every child is active, MODE_SECOND when any child is active, and MODE_THIRD when child
     * 1 is active and child 2 is not. With three children where only 1 and 3 are active,
     * MODE_FIRST deactivates and MODE_SECOND activates; any other mode leaves the parent
     * unchanged.
     */
    private void applyTriggerPolicy(TriggerRule multiTrigger) {
        if (multiTrigger != null && multiTrigger.type == 13 && multiTrigger.params != null) {
            int mode = Integer.parseInt(multiTrigger.params[0]);

            if (mode == CombinedTriggerConstraints.MODE_FIRST) {
                for (int i = 1; i < multiTrigger.params.length; i++) {
                    if (!activeTriggerIds.contains(MiscUtils.getVirtualId(multiTrigger.id, i))) {
                        deactivateTrigger(multiTrigger, false);
                        return;
                    }
                }

                activateTrigger(multiTrigger);
            } else if (mode == CombinedTriggerConstraints.MODE_SECOND) {
                for (int i = 1; i < multiTrigger.params.length; i++) {
                    if (activeTriggerIds.contains(MiscUtils.getVirtualId(multiTrigger.id, i))) {
                        activateTrigger(multiTrigger);
                        return;
                    }
                }

                deactivateTrigger(multiTrigger, false);
            } else if (mode == CombinedTriggerConstraints.MODE_THIRD) {
                if (activeTriggerIds.contains(MiscUtils.getVirtualId(multiTrigger.id, 1)) && !activeTriggerIds.contains(MiscUtils.getVirtualId(multiTrigger.id, 2))) {
                    activateTrigger(multiTrigger);
                } else {
                    deactivateTrigger(multiTrigger, false);
                }
            }
        }
    }

    private void broadcastStatus() {
        // The extra carries the LinkedHashSet itself as a Serializable value.
        Intent statusIntent = new Intent("trigger_status_changed");
        statusIntent.putExtra("activetrigger", activeTriggerIds);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Handles in-app broadcasts: "trigger_changed" reloads the rules, posted or removed
     * notifications become type-10 events keyed by "packagename", and "ping_status" is answered
     * with "ping_response".
     */
    protected class TriggerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "trigger_changed":
                    reloadTriggers(false);
                    break;
                case "notification_posted":
                case "notification_removed":
                    String packageName = intent.getStringExtra("packagename");
                    MatchRequest eventMatch = new MatchRequest(10);
                    eventMatch.params = new String[]{packageName};
                    eventMatch.activate = action.equals("notification_posted");

                    handleEvent(eventMatch);
                    break;
                case "ping_status":
                    Intent response = new Intent("ping_response");
                    broadcastManager.sendBroadcast(response);
                    break;
            }
        }
    }

    /**
     * Posts at most one check, 10 seconds later. For example, a disconnect at 0 s followed by a
     * reconnect at 4 s cancels the check through parseEvent, so nothing is deactivated.
     */
    private void scheduleWifiCheck() {
        if (!wifiCheckPending) {
            wifiCheckPending = true;

            if (wifiCheckTask == null) {
                wifiCheckTask = new Runnable() {
                    @Override
                    public void run() {
                        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        // A null connection info or a network id of -1 counts as disconnected, and
                        // Wi-Fi rules are then sent a deactivation with one null param.
                        if (wifiInfo == null || wifiInfo.getNetworkId() == -1) {
                            currentWifiNetworkId = -1;
                            MatchRequest eventMatch = new MatchRequest(4, new String[1], false);
                            handleEvent(eventMatch);
                        }

                        // Cleared whether or not a deactivation was sent, so the next disconnect
                        // can schedule a new check.
                        wifiCheckPending = false;
                    }
                };
            }

            handler.postDelayed(wifiCheckTask, 10000L);
        }
    }

    private void cancelWifiCheck() {
        // Removing the callback and clearing the flag together let a later disconnect schedule a
        // fresh check.
        handler.removeCallbacks(wifiCheckTask);
        wifiCheckPending = false;
    }

    /**
     * Linear search returning null when the id is absent. During reloadTriggers it still sees the
     * old list until the swap.
     */
    private TriggerRule findTrigger(long triggerId) {
        for (TriggerRule t : triggers) {
            if (t.id == triggerId) {
                return t;
            }
        }

        return null;
    }

    /**
     * Returns the types of all loaded triggers.
     */
    public HashSet<Integer> getTriggerTypes() {
        // Distinct types of the current list; empty when no rules are loaded.
        HashSet<Integer> types = new HashSet<Integer>();
        for (TriggerRule t : triggers) {
            types.add(t.type);
        }

        return types;
    }

    /**
     * Builds a circular geofence from a type-5 rule's params: latitude at index 0, longitude at
     * index 1 and radius in meters at index 2. The request id is the rule id as a decimal string,
     * which the "geo_fence" handler parses back. Both enter and exit transitions are reported, and
     * the fence never expires.
     */
    public class GeofenceSpec {
        private final String geofenceId;
        private final double longitude;
        private final double latitude;
        private final float radiusMeters;

        public GeofenceSpec(long id, String[] constraints) {
            this.geofenceId = String.valueOf(id);
            this.latitude = Double.valueOf(constraints[0]);
            this.longitude = Double.valueOf(constraints[1]);
            this.radiusMeters = Float.valueOf(constraints[2]);
        }

        public Geofence buildGeofence() {
            return new Geofence.Builder()
                    .setRequestId(geofenceId)
                    .setCircularRegion(latitude, longitude, radiusMeters).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        }
    }
}
