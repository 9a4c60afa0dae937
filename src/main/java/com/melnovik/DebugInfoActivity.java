/*
 * Builds a diagnostics screen that writes device, launcher, widget, trigger, permission,
 * notification and location state into text views and icon rows. It also offers buttons to restart
 * the background service, toggle a layout overlay, add a homescreen shortcut, clear the stored
 * launcher package and upload layout settings. onCreate caches every trigger rule by id, binds
 * views, fills the profile spinner and registers a local broadcast receiver. onResume and the
 * refresh menu item then run refreshAll, which calls each update method in turn. The receiver
 * answers pingService's ping and redraws the trigger rows when trigger status changes. The
 * location panel draws only once the map has arrived through onMapReady, and two API tasks upload
 * layout preferences off the main thread.
 */
package com.melnovik;

import android.Manifest;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.backgroundservice.BackgroundServiceControl;
import com.melnovik.backgroundservice.LayoutOverlayService;
import com.melnovik.config.WidgetConfig;
import com.melnovik.database.LauncherDatabase;
import com.melnovik.database.WidgetConfigDatabase;
import com.melnovik.model.CombinedTriggerConstraints;
import com.melnovik.model.IdGroup;
import com.melnovik.model.TriggerParams;
import com.melnovik.model.TriggerRule;
import com.melnovik.model.TriggerUtils;
import com.melnovik.network.ApiAsyncTask;
import com.melnovik.network.ApiException;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.trigger.TriggerManager;
import com.melnovik.util.AndroidUtils;
import com.melnovik.util.MiscUtils;
import com.melnovik.util.OpeningHours;
import com.melnovik.util.OrderComparator;
import com.melnovik.util.TypeComparator;
import com.melnovik.widget.folder.FolderWidgetProvider;
import com.melnovik.widget.folder.layout.FolderLayouts;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Acts as its own click, spinner-selection, location-client and map-ready listener, so every
 * callback below is wired by passing this in bindViews and onCreate.
 */
public class DebugInfoActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, OnMapReadyCallback {

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop, so fetchLastLocation has
     * a connected client to query only between those two calls.
     */
    private com.google.android.gms.common.api.GoogleApiClient googleApiClient;
    /**
     * Set by onConnected; refreshAll uses it only to decide whether to redraw the location panel,
     * while updateLastLocation fetches a fresh location itself.
     */
    private Location lastLocation;
    /**
     * Null until onMapReady delivers the map; updateLastLocation returns early while it is null.
     */
    private com.google.android.gms.maps.GoogleMap map;

    /**
     * Set by updateDeviceInfo when the home app's package info resolves and sent by both upload
     * tasks; a failed lookup leaves any earlier value in place.
     */
    private String launcherPackageName;

    /**
     * Text panels filled by the matching update methods; each update replaces the whole text of
     * its view rather than appending.
     */
    private TextView deviceInfoView;
    private TextView layoutView;
    private TextView musicAppsView;
    private TextView widgetStatusView;
    private TextView permissionStatusView;
    private TextView notificationStatusView;
    private TextView hiddenBtDevicesView;
    private TextView alarmIdsView;
    private TextView prerenderedStatusView;

    /**
     * Shows how long ago the last location fix was taken, or a null marker when there is none.
     */
    private TextView lastLocationView;


    /**
     * Preferences store read by the layout panels and by both upload tasks, including from their
     * background threads.
     */
    private PreferencesStore prefs;
    private LinearLayout combinedTriggerLayout;
    /**
     * Selects which profile's triggers the active-trigger row shows; position 0 stands for all
     * profiles.
     */
    private Spinner profileSpinner;

    /**
     * Snapshot of every trigger rule keyed by id, filled once in onCreate;
     * updateNotificationStatus looks names up here, so a rule added later shows as unknown until
     * the activity is recreated.
     */
    private HashMap<Long, TriggerRule> triggersById = new HashMap<>();
    /**
     * Profiles in spinner order without the leading 'All Profiles' entry, so spinner position p
     * maps to index p - 1 here; e.g. position 3 reads profiles.get(2).
     */
    private ArrayList<IdGroup> profiles;
    /**
     * Holds one tinted icon per active trigger, rebuilt by updateActiveTriggers.
     */
    private LinearLayout activeTriggerLayout;


    /**
     * Receives the service's reply to pingService and trigger status changes; it is registered in
     * onCreate and unregistered in onDestroy, so it runs only while this activity exists.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A reply overwrites the 'Waiting...' text before the delayed check in pingService
            // reads it, which is how that check tells an answering service from a silent one.
            if (intent.getAction().equals("ping_response")) {
                // The service answered, but when the trigger manager reports no trigger types the
                // status is flagged as running without need.
                if (triggerManager.getTriggerTypes(context).size() > 0) {
                    serviceStatusView.setText("active");
                } else {
                    serviceStatusView.setText("ACTIVE BUT NOT NEEDED!!!");
                }
            } else if (intent.getAction().equals("trigger_status_changed")) {
                // Both trigger panels are redrawn because either a single trigger or a child of a
                // combined trigger may have changed state.
                updateActiveTriggers();
                refreshCombinedTriggers();
            }
        }
    };
    private TextView folderStyleView;
    private TextView serviceStatusView;
    /**
     * Shared instance set in onCreate; statusReceiver and the delayed check in pingService both
     * read it.
     */
    private TriggerManager triggerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Fetched before the receiver is registered below, because the receiver reads
        // triggerManager as soon as a broadcast arrives.
        triggerManager = TriggerManager.getInstance(this);
        prefs = PreferencesStore.getInstance(getApplicationContext());

        // Rules are loaded once here, not on each refresh, so triggersById reflects the database
        // as it was when the activity was created.
        LauncherDatabase triggerDb = LauncherDatabase.getInstance(this);
        ArrayList<TriggerRule> triggers = triggerDb.getAllTriggers(); // fetch all
        for (TriggerRule rule : triggers) {
            triggersById.put(rule.id, rule);
        }

        // Views must be bound before populateProfileSpinner sets the adapter and before refreshAll
        // in onResume writes to them.
        bindViews();
        populateProfileSpinner();

        // These actions match the ones statusReceiver checks; pingService sends 'ping_status' and
        // expects 'ping_response' back through the same local broadcast manager.
        IntentFilter filter = new IntentFilter();
        filter.addAction("trigger_status_changed");
        filter.addAction("ping_response");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);

        // Only the location services API is added, and connection results come back to this
        // activity's onConnected.
        googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                .addApi(com.google.android.gms.location.LocationServices.API).addConnectionCallbacks(this).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground rebuilds all panels, so state changed elsewhere shows up
        // without pressing refresh.
        refreshAll();
    }

    @Override
    protected void onStart() {
        super.onStart();
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate so the local broadcast manager no longer holds the
        // receiver, and this activity through it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_status, menu);
        // Only the first menu item's icon is tinted; mutate gives it its own drawable state so the
        // colour filter does not reach other users of the same drawable.
        Drawable icon = menu.getItem(0).getIcon();
        if (icon != null) {
            icon.mutate();
            icon.setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.caw_colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen and refresh reruns every update; both cases still pass the item
        // on to the superclass, whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_refresh:
                refreshAll();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs every panel update in sequence on the main thread. pingService only sets 'Waiting...';
     * the real status arrives later through statusReceiver or its delayed check. The location
     * panel is redrawn here only after onConnected has stored a location once.
     */
    private void refreshAll() {
        refreshCombinedTriggers();
        updateDeviceInfo();
        pingService();
        updateActiveTriggers();
        updateFolderStyleText();
        updateHomescreenText();
        updateMusicApps();
        updateWidgetStatus();
        updateNotificationStatus();
        updateHiddenBtDevices();
        updateAlarmIds();
        if (lastLocation != null) {
            updateLastLocation();
        }
        updatePermissionStatus();
    }

    /**
     * Draws one row per rule of type 13. The name turns green when the rule id is among the active
     * trigger ids and red otherwise. params[0] gives the constraint text, and params[1] and
     * params[2] hold the configs of the two child triggers.
     */
    private void refreshCombinedTriggers() {
        LauncherDatabase triggerDb = LauncherDatabase.getInstance(this);
        TriggerManager triggerManager = TriggerManager.getInstance(this);
        // One active-id set serves the parent rule and both children; the children are looked up
        // by virtual ids derived from the parent id and the child slot.
        LinkedHashSet<Long> triggerIds = triggerManager.getActiveTriggerIds();
        ArrayList<TriggerRule> combinedTriggers = triggerDb.getTriggersByType(13);

        // Rows are cleared first so repeated refreshes and status broadcasts do not stack
        // duplicate rows.
        combinedTriggerLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (TriggerRule r : combinedTriggers) {
            // Inflated against the parent for its layout params but not attached; the addView at
            // the end of the loop attaches it.
            View row = inflater.inflate(R.layout.v_combined_trigger_status_row, combinedTriggerLayout, false);
            TextView combinedTriggerNameView = (TextView) row.findViewById(R.id.tv_combined_trigger_name);
            TextView combinedTriggerStatusConstraintView = (TextView) row.findViewById(R.id.tv_combined_trigger_status_constraint);
            ImageView combinedTrigger1View = (ImageView) row.findViewById(R.id.iv_combined_trigger_trigger_1);
            ImageView combinedTrigger2View = (ImageView) row.findViewById(R.id.iv_combined_trigger_trigger_2);

            // Populate views


            combinedTriggerNameView.setText(r.name);
            if (triggerIds.contains(r.id)) {
                combinedTriggerNameView.setTextColor(Color.GREEN);
            } else {
                combinedTriggerNameView.setTextColor(Color.RED);
            }

            // A rule with no params gets its name coloured, but its row is never shown, because
            // continue skips the addView at the end of the loop.
            if (r.params == null) {
                continue;
            }


            // A missing or empty first param leaves the constraint text as the layout sets it;
            // otherwise the number is turned into text by CombinedTriggerConstraints.
            if (r.params.length > 0 && !TextUtils.isEmpty(r.params[0])) {
                int constraint = Integer.parseInt(r.params[0]);
                combinedTriggerStatusConstraintView.setText(CombinedTriggerConstraints.getCombinedConstraint(this, constraint));
            }
            // The pair's first value is passed where a trigger type is expected, as r.type is in
            // updateActiveTriggers; a null result leaves the first icon untouched.
            android.support.v4.util.Pair<Integer, String[]> child1 = MiscUtils.parseConfig(r.params[1]);
            if (child1 != null) {
                combinedTrigger1View.setImageResource(TriggerUtils.getIconRes36(child1.first, this));
                // Child slot 1 is checked under MiscUtils.getVirtualId(r.id, 1), not under r.id,
                // so each child's state shows apart from the parent's.
                if (triggerIds.contains(MiscUtils.getVirtualId(r.id, 1))) {
                    // MULTIPLY tints the icon while keeping its shape and shading.
                    combinedTrigger1View.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                } else {
                    combinedTrigger1View.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                }
            }
            // Same steps as the first child, using slot 2 for both the config and the virtual id.
            android.support.v4.util.Pair<Integer, String[]> child2 = MiscUtils.parseConfig(r.params[2]);
            if (child2 != null) {
                combinedTrigger2View.setImageResource(TriggerUtils.getIconRes36(child2.first, this));
                if (triggerIds.contains(MiscUtils.getVirtualId(r.id, 2))) {
                    combinedTrigger2View.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                } else {
                    combinedTrigger2View.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                }
            }
            combinedTriggerLayout.addView(row);
        }
    }

    /**
     * Reads the homescreen folder-area paddings as ints and the widget label and padding values as
     * floats, for portrait and landscape, each falling back to a WidgetConfig default, and lists
     * them under '#' headings in layoutView.
     */
    private void updateHomescreenText() {
        int homescreenPaddingSide = prefs.getIntPref("folderwidget_homescreen_padding_left", WidgetConfig.homescreenPaddingSide);
        int homescreenPaddingTop = prefs.getIntPref("folderwidget_homescreen_padding_top", WidgetConfig.homescreenPaddingTop);
        int homescreenPaddingBottom = prefs.getIntPref("folderwidget_homescreen_padding_bottom", WidgetConfig.folderPreviewSize);

        int homescreenPaddingSideLandscape = prefs.getIntPref("folderwidget_homescreen_padding_left_landscape", WidgetConfig.homescreenPaddingLeftLandscape);
        int homescreenPaddingRightLandscape = prefs.getIntPref("folderwidget_homescreen_padding_right_landscape", WidgetConfig.homescreenPaddingRightLandscape);
        int homescreenPaddingTopLandscape = prefs.getIntPref("folderwidget_homescreen_padding_top_landscape", WidgetConfig.homescreenPaddingTopLandscape);
        int homescreenPaddingBottomLandscape = prefs.getIntPref("folderwidget_homescreen_padding_bottom_landscape", WidgetConfig.homescreenPaddingBottomLandscape);


        String txt = "";

        String str = "# Homescreen";
        txt = txt + str + "\n";
        str = "Side: " + homescreenPaddingSide;
        txt = txt + str + "\n";
        str = "Top: " + homescreenPaddingTop;
        txt = txt + str + "\n";
        str = "Bottom: " + homescreenPaddingBottom;
        txt = txt + str + "\n";
        txt = txt + "\n";

        str = "# Homescreen Landscape";
        txt = txt + str + "\n";
        str = "Left: " + homescreenPaddingSideLandscape;
        txt = txt + str + "\n";
        str = "Right: " + homescreenPaddingRightLandscape;
        txt = txt + str + "\n";
        str = "Top: " + homescreenPaddingTopLandscape;
        txt = txt + str + "\n";
        str = "Bottom: " + homescreenPaddingBottomLandscape;
        txt = txt + str + "\n";
        txt = txt + "\n";

        // Two extra blank lines set the widget sections apart from the homescreen sections, which
        // are separated by one.
        txt = txt + "\n";
        txt = txt + "\n";


        float textsize = prefs.getFloatPref("folderwidget_label_text_size", WidgetConfig.labelTextSize);
        float labelPadding = prefs.getFloatPref("folderwidget_folder_label_padding_top", WidgetConfig.labelPaddingTop);
        float paddingTop = prefs.getFloatPref("folderwidget_padding_top", WidgetConfig.widgetPaddingTop);
        float paddingBottom = prefs.getFloatPref("folderwidget_padding_bottom", WidgetConfig.widgetPaddingBottom);

        float paddingTopLandscape = prefs.getFloatPref("folderwidget_padding_top_landscape", WidgetConfig.widgetPaddingTopLandscape);
        float paddingBottomLandscape = prefs.getFloatPref("folderwidget_padding_bottom_landscape", WidgetConfig.widgetPaddingBottomLandscape);
        float labelPaddingLandscape = prefs.getFloatPref("folderwidget_folder_label_padding_top_landscape", WidgetConfig.labelPaddingTopLandscape);
        float textsizeLandscape = prefs.getFloatPref("folderwidget_label_text_size_landscape", WidgetConfig.labelTextSizeLandscape);

        str = "# Widget";
        txt = txt + str + "\n";
        str = "TextSize: " + textsize;
        txt = txt + str + "\n";
        str = "Padding top: " + paddingTop;
        txt = txt + str + "\n";
        str = "Padding Bottom: " + paddingBottom;
        txt = txt + str + "\n";
        str = "Folder Label Spacing: " + labelPadding;
        txt = txt + str + "\n";

        txt = txt + "\n";
        str = "# Widget Landscape";
        txt = txt + str + "\n";
        str = "TextSize: " + textsizeLandscape;
        txt = txt + str + "\n";
        str = "Padding top: " + paddingTopLandscape;
        txt = txt + str + "\n";
        str = "Padding Bottom: " + paddingBottomLandscape;
        txt = txt + str + "\n";
        str = "Folder Label Spacing: " + labelPaddingLandscape;
        // The last value gets no trailing newline, so the view ends without an empty row.
        txt = txt + str;

        layoutView.setText(txt);
    }




    /**
     * Generates a textual representation of the selected folder layout config
     */
    private void updateFolderStyleText() {
        String text = "";

        // The stored type indexes FolderLayouts.sizeCodes, and the size code found there both
        // names the config key and indexes the default configs; e.g. if sizeCodes[2] were 9, type
        // 2 would read 'folderwidget_app_layout_config_9' with
        // WidgetConfig.defaultAppLayoutConfigs[9] as fallback.
        int selectedType = prefs.getIntPref("folderwidget_app_layout_type", WidgetConfig.defaultAppLayoutType);
        int selectedLayout = FolderLayouts.sizeCodes[selectedType];

        String appLayoutConfigKey = "folderwidget_app_layout_config_" + selectedLayout;

        int defaultAppLayoutConfig[] = WidgetConfig.defaultAppLayoutConfigs[selectedLayout];
        int[] selectedLayoutConfig = prefs.getIntArrayPref(appLayoutConfigKey, defaultAppLayoutConfig);

        text += "AppLayoutType: " + selectedType;
        text += "\n";
        text += "AppLayoutConfig: " + Arrays.toString(selectedLayoutConfig);


        // The background style id likewise picks both the config key suffix and the row of
        // WidgetConfig.defaultBackgroundConfigs used as fallback.
        int defaultBackgroundStylePresetId = WidgetConfig.defaultBackgroundType;

        int selectedBackgroundStyleId = prefs.getIntPref("folderwidget_background_type", defaultBackgroundStylePresetId);
        String backgroundStyleConfigKey = "folderwidget_background_config_" + selectedBackgroundStyleId;
        int[] backgroundStyleConfig = prefs.getIntArrayPref(backgroundStyleConfigKey,
                WidgetConfig.defaultBackgroundConfigs[selectedBackgroundStyleId]);

        // Layout type 5 shows no background lines, though the background preferences are still
        // read above.
        if (selectedType != 5) {
            text += "\n";
            text += "\n";
            text += "BackgroundType: " + selectedBackgroundStyleId;
            text += "\n";
            text += "BackgroundConfig: " + formatBackgroundConfig(selectedBackgroundStyleId, backgroundStyleConfig);
        }


        folderStyleView.setText(text);
    }


    /**
     * Generates a textual representation of the selected background style config
     */
    private String formatBackgroundConfig(int selectedBackgroundStyleId, int[] backgroundStyleConfig) {
        // First and last values of style 0 print as uppercase hex, the middle two as decimals.
        // toHexString drops leading zeros, so e.g. style 1 with {0xFF00AA11, 4} gives '[#FF00AA11,
        // 4]' but a colour of 0x0000FF prints as '#FF'.
        String text = "[";

        if (selectedBackgroundStyleId == 0) {
            text = "[#" + Integer.toHexString(backgroundStyleConfig[0]).toUpperCase();
            text = text + ", ";
            text = text + backgroundStyleConfig[1];
            text = text + ", ";
            text = text + backgroundStyleConfig[2];
            text = text + ", ";
            text = text + "#" + Integer.toHexString(backgroundStyleConfig[3]).toUpperCase();
        } else if (selectedBackgroundStyleId == 1) {
            text = "[#" + Integer.toHexString(backgroundStyleConfig[0]).toUpperCase();
            text = text + ", ";
            text = text + backgroundStyleConfig[1];
        }

        text = text + "]";
        return text;
    }


    /**
     * Lists each app entry of every type-1 rule, one per line, leaving out entries that start with
     * 'sc:'; it reads the database afresh on each call, unlike triggersById.
     */
    private void updateMusicApps() {

        String text = "";
        LauncherDatabase triggerDb = LauncherDatabase.getInstance(this);
        ArrayList<TriggerRule> triggers = triggerDb.getAllTriggers();
        for (TriggerRule r : triggers) {
            if (r.type != 1) {
                continue;
            }
            for (String s : r.apps) {
                if (s.startsWith("sc:")) {
                    continue;
                }
                text = text + s;
                text = text + "\n";
            }
        }
        musicAppsView.setText(text);
    }

    /**
     * For each type-7 rule its params are the time list OpeningHours reads; the panel shows the
     * name, whether it is open now, and the next open and close times when known. It then appends
     * the activate and deactivate alarm ids the trigger manager holds.
     */
    private void updateAlarmIds() {
        String text = "";
        LauncherDatabase triggerDb = LauncherDatabase.getInstance(this);
        ArrayList<TriggerRule> triggerRules = triggerDb.getAllTriggers();

        for (TriggerRule rule : triggerRules) {
            if (rule.type != 7) {
                continue;
            }

            String[] times = rule.params;
            // The pair holds the next opening time first and the next closing time second; either
            // may be null, and then its line is left out.
            android.support.v4.util.Pair<Date, Date> active = OpeningHours.getNextOpenAndClose(times);

            text = text + rule.name;
            text = text + "\n";
            text = text + "Active: " + OpeningHours.isOpen(rule.params);
            if (active.first != null) {
                text = text + "\n";
                // The pattern prints the abbreviated day name, day of month, abbreviated month and
                // 24-hour time, in the default locale and time zone.
                text = text + "Activate: " + new SimpleDateFormat("EEE, d MMM HH:mm:ss").format(active.first);
            }
            if (active.second != null) {
                text = text + "\n";
                text = text + "Deactivate: " + new SimpleDateFormat("EEE, d MMM HH:mm:ss").format(active.second);
            }
            text = text + "\n";
            text = text + "\n";
        }


        // The alarm section is appended after the per-rule text, so both end up in the one view.
        String alarmIdStatus = text;
        alarmIdStatus = alarmIdStatus + "# Alarm Ids";
        alarmIdStatus = alarmIdStatus + "\n";
        HashSet<Integer> alarmIds = triggerManager.getActivateAlarmIds();
        HashSet<Integer> alarmDeactivateIds = triggerManager.getDeactivateAlarmIds();

        // 'None' is printed only when both sets are empty; if one set is empty, its line reads
        // just 'Activate: ' or 'Deactivate: '.
        if (alarmIds.size() == 0 && alarmDeactivateIds.size() == 0) {
            alarmIdStatus = alarmIdStatus + "None";
        } else {
            // TextUtils.join writes the ids comma-separated in hash-set iteration order, e.g.
            // '3,7'.
            alarmIdStatus = alarmIdStatus + "Activate: " + TextUtils.join(",", alarmIds);
            alarmIdStatus = alarmIdStatus + "\n";
            alarmIdStatus = alarmIdStatus + "Deactivate: " + TextUtils.join(",", alarmDeactivateIds);
        }

        alarmIdsView.setText(alarmIdStatus);
    }

    /**
     * Prints each active hidden Bluetooth device id on its own line, or 'None' when the stored set
     * is empty.
     */
    private void updateHiddenBtDevices() {
        HashSet<String> btExclusions = prefs.getActiveHiddenBtDevices();
        String text = "";
        if (btExclusions.size() == 0) {
            text = "None";
        } else {
            for (String id : btExclusions) {
                text = text + id + "\n";
            }
        }
        hiddenBtDevicesView.setText(text);
    }

    /**
     * Builds the device section: fixed app version lines, then build manufacturer, model and
     * device name, Android release with API level, screen size in dp, and finally the home app's
     * label, package and version.
     */
    private void updateDeviceInfo() {
        String infos = "";
        infos = infos + "App Versioncode: 1001";
        infos = infos + "\n";
        infos = infos + "App Versionname: 1.0.1";
        infos = infos + "\n";

        infos = infos + "\n";
        infos = infos + "Manufacturer: " + Build.MANUFACTURER;
        infos = infos + "\n";
        infos = infos + "Model: " + Build.MODEL;
        infos = infos + "\n";
        infos = infos + "Devicename: " + MiscUtils.getDeviceName(this);
        infos = infos + "\n";
        infos = infos + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        infos = infos + "\n";

        infos = infos + "\n";

        // Default display metrics are converted with AndroidUtils.pxToDp, so the sizes are in
        // layout units rather than raw pixels.
        DisplayMetrics display = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        wm.getDefaultDisplay().getMetrics(display);

        infos = infos + "DisplayWidth: " + AndroidUtils.pxToDp(getResources(), display.widthPixels);
        infos = infos + "\n";
        infos = infos + "DisplayHeight: " + AndroidUtils.pxToDp(getResources(), display.heightPixels);
        infos = infos + "\n";

        infos = infos + "\n";


        PackageManager pm = getPackageManager();
        // Resolving MAIN with CATEGORY_HOME and MATCH_DEFAULT_ONLY gives the activity the platform
        // would open for the home intent, and its package is taken as the launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        PackageInfo pInfo = null;
        // A missing package is only logged; pInfo stays null and the else branch below prints the
        // unknown launcher line.
        try {
            pInfo = getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (resolveInfo != null
                && resolveInfo.activityInfo != null
                && pInfo != null) {
            // This is the only place launcherPackageName is set; in the unknown case it is not
            // cleared, so an earlier value survives for the upload tasks.
            launcherPackageName = resolveInfo.activityInfo.packageName;
            infos = infos + "Launcher: " + resolveInfo.loadLabel(pm).toString();
            infos = infos + "\n";
            infos = infos + "Pname: " + launcherPackageName;
            infos = infos + "\n";
            infos = infos + "Version: " + pInfo.versionName + " (" + pInfo.versionCode + ")";
        } else {
            infos = infos + "Launcher: !UNKNOWN!";
        }
        infos = infos + "\n";
        deviceInfoView.setText(infos);
    }

    /**
     * Checks the permission TriggerUtils.getPermission returns for each index 0 to 4, skipping
     * nulls, and prints the last dot-separated part with its state; e.g.
     * android.permission.ACCESS_FINE_LOCATION would show as 'ACCESS_FINE_LOCATION: GRANTED'.
     */
    private void updatePermissionStatus() {
        String text = "";
        for (int i = 0; i < 5; i++) {
            String permission = TriggerUtils.getPermission(i);
            if (permission == null) {
                continue;
            }

            // split takes a regex, so the dot must be escaped; a name without dots prints whole.
            String[] permissionSplit = permission.split("\\.");
            text = text + permissionSplit[permissionSplit.length - 1];
            int perm = android.support.v4.content.ContextCompat.checkSelfPermission(getApplication(), permission);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                text = text + ": DENIED";
            } else {
                text = text + ": GRANTED";
            }
            text = text + "\n";
        }
        permissionStatusView.setText(text);
    }

    /**
     * Looks up every view this screen writes to, routes all seven buttons to onClick and the
     * spinner to onItemSelected, and starts the map request.
     */
    private void bindViews() {
        deviceInfoView = (TextView) findViewById(R.id.tv_device_infos);
        serviceStatusView = (TextView) findViewById(R.id.tv_servive_status);
        findViewById(R.id.bt_restart_service).setOnClickListener(this);
        findViewById(R.id.bt_show_homescreen_layout_overlay).setOnClickListener(this);
        findViewById(R.id.bt_hide_homescreen_layout_overlay).setOnClickListener(this);
        findViewById(R.id.bt_create_shortcut).setOnClickListener(this);
        findViewById(R.id.bt_clear_config).setOnClickListener(this);
        findViewById(R.id.bt_submit_grid_variant_config).setOnClickListener(this);
        findViewById(R.id.bt_submit_layout_config).setOnClickListener(this);

        combinedTriggerLayout = (LinearLayout) findViewById(R.id.ll_combined_trigger);
        activeTriggerLayout = (LinearLayout) findViewById(R.id.ll_active_trigger);
        profileSpinner = (Spinner) findViewById(R.id.sp_profile);
        profileSpinner.setOnItemSelectedListener(this);

        folderStyleView = (TextView) findViewById(R.id.tv_folder_style);
        layoutView = (TextView) findViewById(R.id.tv_layout);
        musicAppsView = (TextView) findViewById(R.id.tv_music_apps);
        widgetStatusView = (TextView) findViewById(R.id.tv_widget_status);
        permissionStatusView = (TextView) findViewById(R.id.tv_permission_status);
        notificationStatusView = (TextView) findViewById(R.id.tv_status_notification);
        hiddenBtDevicesView = (TextView) findViewById(R.id.tv_active_hidden_bt_devices);
        alarmIdsView = (TextView) findViewById(R.id.tv_alarm_ids);
        prerenderedStatusView = (TextView) findViewById(R.id.tv_prerendered_folder_status);

        lastLocationView = (TextView) findViewById(R.id.tv_last_location_update);

        // MapView.onCreate is called with no saved state before getMapAsync requests the map,
        // which then arrives in onMapReady.
        MapView mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(null);
        mapView.getMapAsync(this);
    }

    /**
     * Sends 'ping_status' through the local broadcast manager and marks the status 'Waiting...',
     * which statusReceiver replaces if the service answers.
     */
    private void pingService() {
        Intent ping = new Intent("ping_status");
        LocalBroadcastManager.getInstance(this).sendBroadcast(ping);
        serviceStatusView.setText("Waiting...");

        // no response within the delay means the service is not running or not responding
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 100 ms a text still reading 'Waiting...' means no reply came; it becomes
                // 'NOT RESPONDING!!' when trigger types are configured and 'Inactive' when there
                // are none.
                String text = serviceStatusView.getText().toString();
                if (text.equals("Waiting...")) {
                    if (triggerManager.getTriggerTypes(getApplicationContext()).size() > 0) {
                        serviceStatusView.setText("NOT RESPONDING!!");
                    } else {
                        serviceStatusView.setText("Inactive");
                    }
                }
            }
        }, 100);

    }

    /**
     * Draws the latest fused location: its age as relative text, a circle whose radius is the
     * reported accuracy in metres, and a camera move to zoom 14 centred on it. Without the map it
     * does nothing; without a location it shows 'LastLocation == null'.
     */
    private void updateLastLocation() {
        if (map == null) {
            return;
        }
        Location location = fetchLastLocation();
        if (location != null) {

            lastLocationView.setText(DateUtils.getRelativeTimeSpanString(location.getTime()));

            LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
            // clear removes the previous circle so only the latest position stays marked.
            map.clear();
            map.addCircle(new com.google.android.gms.maps.model.CircleOptions()
                    .center(latlng)
                    .radius(location.getAccuracy())
                    .fillColor(android.support.v4.content.ContextCompat.getColor(this, R.color.map_circle))
                    .strokeWidth(5.0F)
                    .strokeColor(android.support.v4.content.ContextCompat.getColor(this, R.color.map_circle_border)));

            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latlng, 14.0F));

        } else {
            lastLocationView.setText("LastLocation == null");
        }
    }

    /**
     * Returns null unless fine or coarse location is granted; otherwise asks the fused location
     * API for its last known location through googleApiClient, and that result may itself be null.
     */
    private Location fetchLastLocation() {
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    }

    /**
     * Treats access as granted when the secure setting listing enabled notification listeners
     * contains this package name. It then lists the active notification strings and each
     * notification trigger with its rule name.
     */
    private void updateNotificationStatus() {
        String txt = "";
        String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (flat != null && flat.contains(getPackageName())) {
            txt = txt + "NOTIFICATION_ACCESS: GRANTED";
            txt = txt + "\n";
            txt = txt + "\n";

            HashSet<String> activeNotifications = triggerManager.getActiveNotifications();
            txt = txt + "##Active Notifications##";
            txt = txt + "\n";
            for (String s : activeNotifications) {
                txt = txt + s;
                txt = txt + "\n";
            }
            txt = txt + "\n";
            txt = txt + "\n";

            txt = txt + "##Notification Trigger##";
            txt = txt + "\n";
            HashSet<String> notificationTriggers = triggerManager.getNotificationTriggers();
            for (String s : notificationTriggers) {
                // Each entry has the form 'id:key'; only the part before a second colon is kept as
                // the key. E.g. '5:chat' prints 'chat' and then the name of rule 5 with '(ID: 5)'.
                String[] split = s.split(":");
                long triggerId = Long.valueOf(split[0]);
                // A negative id is a child's virtual id and is mapped back to its parent rule
                // before lookup.
                if (triggerId < 0) {
                    triggerId = MiscUtils.getParentId(triggerId);
                }
                String key = split[1];

                // Looked up in the snapshot from onCreate, so a trigger added after the screen
                // opened is listed as unknown.
                TriggerRule rule = triggersById.get(triggerId);
                txt = txt + key;
                txt = txt + "\n";
                if (rule != null) {
                    txt = txt + triggersById.get(triggerId).name + " (ID: " + triggerId + ")";

                } else {
                    txt = txt + "!!!UNKNOWN TRIGGER!!!! (ID: " + triggerId + ")";
                }

                txt = txt + "\n";
                txt = txt + "\n";
            }

        } else {
            txt = txt + "NOTIFICATION_ACCESS: DENIED";
        }
        notificationStatusView.setText(txt);
    }

    /**
     * Compares the widget ids AppWidgetManager holds for FolderWidgetProvider with the type-1
     * widget configs, marking ids that have no config. It then counts the prerender files and
     * compares that count with the number of trigger rules.
     */
    private void updateWidgetStatus() {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName provider = new ComponentName(this, FolderWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);


        // Get widget configuration
        WidgetConfigDatabase widgetConfigDb = WidgetConfigDatabase.getInstance(this);
        HashMap<Integer, TriggerParams> widgetConfigs = widgetConfigDb.getWidgetConfigsByType(1);

        String txt = "";

        // Each bound id is looked up in the config map, and a missing entry is flagged on its own
        // line.
        for (int wid : appWidgetIds) {

            TriggerParams config = widgetConfigs.get(wid);
            if (config != null) {

                txt = txt + wid + " (Profile: " + config.profileId + ")";

            } else {
                txt = txt + wid + " (!!!!CONFIG MISSING!!!!)";
            }
            txt = txt + "\n";
        }

        txt = txt + "\n";
        txt = txt + "\n";
        // Only the totals are compared; e.g. widget ids {4, 9} with configs for {4, 7} still give
        // 2 == 2 and print the match line, while the per-id lines above flag 9.
        if (appWidgetIds.length == widgetConfigs.size()) {
            txt = txt + "WidgetId Count matches with config count";
        } else {
            txt = txt + "!!WidgetId Count does NOT match with config count!!!!";
            txt = txt + "\n";
            txt = txt + "WidgetCount: " + appWidgetIds.length;
            txt = txt + "\n";
            txt = txt + "ConfigCount: " + widgetConfigs.size();
            txt = txt + "\n";
        }

        widgetStatusView.setText(txt);


        int prerenderCount = 0;
        LauncherDatabase launcherDatabase = LauncherDatabase.getInstance(this);
        ArrayList<TriggerRule> requiredPrerenders = launcherDatabase.getAllTriggers();
        // The expected file count is the number of rules returned by getAllTriggers.
        int requiredPrerenderCount = requiredPrerenders.size();


        // Files in the private prerender directory count only when their names start with
        // WidgetConfig.folderKeyPrefix; other files there are ignored.
        String[] list = getDir(WidgetConfig.prerenderDirName, MODE_PRIVATE).list();

        for (String file : list) {
            if (file.startsWith(WidgetConfig.folderKeyPrefix)) {
                prerenderCount++;
            }
        }


        txt = "FileCount: " + prerenderCount;
        txt = txt + "\n";
        txt = txt + "Required Count: " + requiredPrerenderCount;
        txt = txt + "\n";


        if (prerenderCount == requiredPrerenderCount) {
            txt = txt + "Prerender count matches";
        } else {
            txt = txt + "Prerender count does NOT match!";
        }

        prerenderedStatusView.setText(txt);

    }

    /**
     * Puts 'All Profiles' at position 0, followed by each profile name in the order getAllProfiles
     * returns, matching the offset of one that updateActiveTriggers uses. The spinner's first
     * selection reaches onItemSelected and draws the active triggers.
     */
    private void populateProfileSpinner() {
        LauncherDatabase database = LauncherDatabase.getInstance(this);
        profiles = database.getAllProfiles();

        ArrayList<String> profileNames = new ArrayList<String>();
        profileNames.add("All Profiles");
        for (IdGroup r : profiles) {
            profileNames.add(r.name);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profileNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(dataAdapter);
    }

    /**
     * Draws an icon for each active trigger of the selected profile: position 0 searches every
     * rule, any other position only that profile's trigger map. Active ids missing from that map
     * are skipped.
     */
    private void updateActiveTriggers() {
        int position = profileSpinner.getSelectedItemPosition();
        long profileId = -1;
        if (position > 0) {
            profileId = profiles.get(position - 1).id;
        }

        LauncherDatabase database = LauncherDatabase.getInstance(this);
        HashMap<Long, TriggerRule> triggerRules = new HashMap<>();
        if (profileId == -1) {
            ArrayList<TriggerRule> rules = database.getAllTriggers();
            for (TriggerRule rule : rules) {
                triggerRules.put(rule.id, rule);
            }
        } else {
            triggerRules = database.getTriggerMapForProfile(profileId);
        }

        TriggerManager triggerManager = TriggerManager.getInstance(this);
        LinkedHashSet<Long> activeTriggers = triggerManager.getActiveTriggerIds();
        ArrayList<TriggerRule> activeTriggerRules = new ArrayList<>();
        for (long triggerId : activeTriggers) {
            TriggerRule rule = triggerRules.get(triggerId);
            if (rule == null) {
                continue;
            }

            if (rule.type == 11 || activeTriggers.contains(rule.id)) {
                activeTriggerRules.add(rule);
            }
        }

        // Rules are ordered with OrderComparator when the 'custom_priority' preference is on and
        // with TypeComparator otherwise, then reversed so the row runs from the comparator's last
        // element to its first.
        if (activeTriggerRules.size() > 0) {
            boolean customPriority = prefs.getBooleanPref("custom_priority", false);
            if (customPriority) {
                Collections.sort(activeTriggerRules, new OrderComparator());
            } else {
                Collections.sort(activeTriggerRules, new TypeComparator());
            }
            Collections.reverse(activeTriggerRules);
        }

        // The row is cleared before the loop, so each call shows only the current set.
        activeTriggerLayout.removeAllViews();
        for (TriggerRule r : activeTriggerRules) {
            // Each icon is 50 by 50 raw pixels, not scaled for density, and tinted with the accent
            // colour.
            ImageView img = new ImageView(this);
            img.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
            img.setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.caw_colorAccent), PorterDuff.Mode.SRC_ATOP);
            img.setImageResource(TriggerUtils.getIconRes36(r.type, this));
            activeTriggerLayout.addView(img);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Stored so that later refreshAll calls know a location was available to draw.
        lastLocation = fetchLastLocation();
        // The location arrives here and the map arrives through onMapReady(googleMap). Both call
        // updateLastLocation because either may come first, and it returns early while map is
        // still null.
        updateLastLocation();
    }

    /**
     * Nothing is done on suspension; the next onStart calls connect again.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Fires on each spinner selection, including the first one after the adapter is set, so the
     * active-trigger row follows the chosen profile.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        updateActiveTriggers();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // Stores the map and draws at once, which covers the case where the location client
        // connected before the map was ready.
        map = googleMap;
        updateLastLocation();

    }

    /**
     * Dispatches the seven buttons bound in bindViews; any other id does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_show_homescreen_layout_overlay:
                showLayoutOverlay();
                break;
            case R.id.bt_hide_homescreen_layout_overlay:
                hideLayoutOverlay();
                break;
            case R.id.bt_create_shortcut:
                createHomescreenShortcut();
                break;
            case R.id.bt_clear_config:
                showClearConfigDialog();
                break;
            case R.id.bt_submit_grid_variant_config:
                showGridVariantDialog();
                break;
            case R.id.bt_submit_layout_config:
                showSubmitLayoutDialog();
                break;
            case R.id.bt_restart_service:
                restartService();
                break;
        }
    }

    /**
     * Asks for a non-empty grid variant name and passes it as the single parameter GridVariantTask
     * reads from params[0].
     */
    private void showGridVariantDialog() {
        new MaterialDialog.Builder(this)
                .title("Enter Grid Variant Name")
                .input("Grid Variant Name (e.g. 4x4)", null, false, new MaterialDialog.InputCallback() {

                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // execute runs the task on AsyncTask's default serial executor, unlike
                        // LayoutConfigTask, which uses the thread pool.
                        new GridVariantTask().execute(input.toString());
                    }
                })
                .show();
    }

    /**
     * Confirming removes the 'launcher_packagename' preference and closes this screen; cancelling
     * leaves everything as it is.
     */
    private void showClearConfigDialog() {
        new MaterialDialog.Builder(this)
                .title("Are you sure?")
                .content("This will reset your previous homescreen- and folder layout configuration")
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        prefs.removePref("launcher_packagename");
                        finish();
                    }
                })
                .show();
    }

    /**
     * Sends the launcher install-shortcut broadcast for a shortcut labelled 'Layout Config' that
     * opens AdjustHomescreenActivity in a new task, clearing activities above an existing
     * instance. A shortcut appears only if the home app handles that action.
     */
    private void createHomescreenShortcut() {
        Intent i = new Intent(this, AdjustHomescreenActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent.ShortcutIconResource iRes = Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher_layout_config);
        Intent installIntent = new Intent();
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Layout Config");
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iRes);
        installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(installIntent);
    }

    /**
     * Stops the overlay service; when it is not running the call has no effect.
     */
    private void hideLayoutOverlay() {
        Intent i = new Intent(this, LayoutOverlayService.class);
        stopService(i);
    }


    /**
     * Confirmation step before LayoutConfigTask runs; the task is started on the thread pool
     * executor, so it does not wait behind other tasks on the serial executor.
     */
    private void showSubmitLayoutDialog() {
        new MaterialDialog.Builder(this)
                .content("Submit your homescreen- and folder layout configuration?")
                .positiveText("submit")
                .negativeText(R.string.dialog_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        new LayoutConfigTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .show();
    }

    /**
     * From API 23 the overlay needs the draw-over-other-apps permission. Without it a toast shows,
     * the system settings screen opens and the service is not started, so the button has to be
     * pressed again after granting.
     */
    private void showLayoutOverlay() {
        // ask for overlay permission if needed
        if (Build.VERSION.SDK_INT >= 23) {
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "Overlay permission required...", Toast.LENGTH_SHORT).show();

                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                startActivity(i);
                return;
            }
        }

        Intent i = new Intent(this, LayoutOverlayService.class);
        startService(i);
    }

    /**
     * Stops the background service, posts the start 500 ms later on the main thread, and confirms
     * with a toast once the start has been called.
     */
    private void restartService() {
        BackgroundServiceControl.stopBackgroundService(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BackgroundServiceControl.startBackgroundService(DebugInfoActivity.this);
                Toast.makeText(DebugInfoActivity.this, "Service Restarted!", Toast.LENGTH_SHORT).show();
            }
        }, 500);
    }


    /**
     * Uploads the portrait and landscape widget label and padding values under the entered variant
     * name, along with the device name and launcherPackageName. An ApiException is kept in the
     * inherited error field and reported in onPostExecute.
     */
    public class GridVariantTask extends ApiAsyncTask<String, Void, Boolean> {

        /**
         * Shown in onPreExecute and dismissed in onPostExecute; it is indeterminate and not
         * cancelable, so the screen is blocked until the upload returns.
         */
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String id = params[0];

                // Top paddings fall back to 0 here, while the other values use the WidgetConfig
                // defaults that updateHomescreenText also shows, so an unset top padding is
                // uploaded as 0 but displayed as the default.
                float paddingTop = prefs.getFloatPref("folderwidget_padding_top", 0.0f);
                float paddingBottom = prefs.getFloatPref("folderwidget_padding_bottom", WidgetConfig.widgetPaddingBottom);
                float labelPadding = prefs.getFloatPref("folderwidget_folder_label_padding_top", WidgetConfig.labelPaddingTop);
                float textsize = prefs.getFloatPref("folderwidget_label_text_size", WidgetConfig.labelTextSize);

                float paddingTopLandscape = prefs.getFloatPref("folderwidget_padding_top_landscape", 0.0f);
                float paddingBottomLandscape = prefs.getFloatPref("folderwidget_padding_bottom_landscape", WidgetConfig.widgetPaddingBottomLandscape);
                float labelPaddingLandscape = prefs.getFloatPref("folderwidget_folder_label_padding_top_landscape", WidgetConfig.labelPaddingTopLandscape);
                float textsizeLandscape = prefs.getFloatPref("folderwidget_label_text_size_landscape", WidgetConfig.labelTextSizeLandscape);

                getApi().uploadGridVariant(
                        id, MiscUtils.getDeviceName(getApplicationContext()),
                        textsize, labelPadding, paddingTop, paddingBottom,
                        textsizeLandscape, labelPaddingLandscape, paddingTopLandscape,
                        paddingBottomLandscape,
                        launcherPackageName);

            } catch (ApiException ex) {
                error = ex;
            }
            // Returns true in both paths; success is judged by whether error was set, not by this
            // value.
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(DebugInfoActivity.this, null,
                    "Please wait...", true, false);
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // A set error shows its message in a toast, otherwise a thank-you toast appears; the
            // progress dialog is dismissed in both cases.
            if (error != null) {
                Toast.makeText(DebugInfoActivity.this, "Something went wrong: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(DebugInfoActivity.this, "Thanks for your help!", Toast.LENGTH_SHORT).show();
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Uploads the homescreen folder-area paddings (left, right, top and bottom, portrait and
     * landscape) together with the widget label and padding values, the device name and
     * launcherPackageName.
     */
    public class LayoutConfigTask extends ApiAsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // Every folder-area padding falls back to 0 here, unlike updateHomescreenText,
                // which falls back to WidgetConfig defaults, so the panel and the upload can show
                // different values for unset preferences.
                int folderAreaSide = prefs.getIntPref("folderwidget_homescreen_padding_left", 0);
                int folderAreaRight = prefs.getIntPref("folderwidget_homescreen_padding_right", 0);
                int folderAreaTop = prefs.getIntPref("folderwidget_homescreen_padding_top", 0);
                int folderAreaBottom = prefs.getIntPref("folderwidget_homescreen_padding_bottom", 0);

                float paddingTop = prefs.getFloatPref("folderwidget_padding_top", 0.0f);
                float paddingBottom = prefs.getFloatPref("folderwidget_padding_bottom", WidgetConfig.widgetPaddingBottom);
                float labelPadding = prefs.getFloatPref("folderwidget_folder_label_padding_top", WidgetConfig.labelPaddingTop);
                float textsize = prefs.getFloatPref("folderwidget_label_text_size", WidgetConfig.labelTextSize);

                int folderAreaSideLandscape = prefs.getIntPref("folderwidget_homescreen_padding_left_landscape", 0);
                int folderAreaRightLandscape = prefs.getIntPref("folderwidget_homescreen_padding_right_landscape", 0);
                int folderAreaTopLandscape = prefs.getIntPref("folderwidget_homescreen_padding_top_landscape", 0);
                int folderAreaBottomLandscape = prefs.getIntPref("folderwidget_homescreen_padding_bottom_landscape", 0);

                float paddingTopLandscape = prefs.getFloatPref("folderwidget_padding_top_landscape", 0.0f);
                float paddingBottomLandscape = prefs.getFloatPref("folderwidget_padding_bottom_landscape", WidgetConfig.widgetPaddingBottomLandscape);
                float labelPaddingLandscape = prefs.getFloatPref("folderwidget_folder_label_padding_top_landscape", WidgetConfig.labelPaddingTopLandscape);
                float textsizeLandscape = prefs.getFloatPref("folderwidget_label_text_size_landscape", WidgetConfig.labelTextSizeLandscape);


                getApi().uploadLayout(MiscUtils.getDeviceName(getApplicationContext()),
                        folderAreaSide, folderAreaRight, folderAreaTop, folderAreaBottom,
                        textsize,
                        labelPadding,
                        paddingTop, paddingBottom,
                        folderAreaSideLandscape, folderAreaRightLandscape, folderAreaTopLandscape, folderAreaBottomLandscape,
                        textsizeLandscape,
                        labelPaddingLandscape, paddingTopLandscape, paddingBottomLandscape,
                        launcherPackageName);


            } catch (ApiException ex) {
                error = ex;
            }
            // As in GridVariantTask, the result is true in both paths and only error marks a
            // failure.
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same blocking, non-cancelable progress dialog as GridVariantTask, shown on the main
            // thread before the upload starts.
            progressDialog = ProgressDialog.show(DebugInfoActivity.this, null,
                    "Please wait...", true, false);
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // Same reporting as GridVariantTask: an error toast or a thank-you toast, then the
            // dialog is dismissed.
            super.onPostExecute(status);
            if (error != null) {
                Toast.makeText(DebugInfoActivity.this, "Something went wrong: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(DebugInfoActivity.this, "Thanks for your help!", Toast.LENGTH_SHORT).show();
            }
            progressDialog.dismiss();
        }
    }

}
