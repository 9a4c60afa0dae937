/*
 * Tests the debug screen. start() registers a home app, builds the activity and idles until its
 * sections are filled. The first test seeds every kind of state the sections read: the running
 * service, a profile with a widget, plain and combined triggers with virtual ids, active ids,
 * hidden Bluetooth devices, alarm ids, notification access and a last location. It then compares
 * each section's text. The other tests click buttons and check the services, broadcasts, prefs,
 * dialogs and toasts they lead to. The last one runs a local LayoutServer and points the API
 * client at it through a system property.
 */
package com.melnovik;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dalletra.server.LayoutServer;
import com.google.android.gms.maps.GoogleMap;
import com.melnovik.backgroundservice.CAFNotificationListenerService;
import com.melnovik.backgroundservice.DalleTraBackgroundService;
import com.melnovik.backgroundservice.LayoutOverlayService;
import com.melnovik.model.TriggerRule;
import com.melnovik.model.TriggerSettings;
import com.melnovik.network.ApiAsyncTask;
import com.melnovik.network.ApiClient;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.triggers.ListScreens;
import com.melnovik.util.MiscUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The debug screen (long-press on the licences in About): its status sections and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class DebugInfoActivityTest {

    private final ListScreens fx = new ListScreens();
    private final PreferencesStore prefs = PreferencesStore.getInstance(fx.app);

    /** The home app every device has. */
    private void homeApp() {
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.example.launcher";
        launcher.versionName = "2.0";
        shadowOf(fx.app.getPackageManager()).installPackage(launcher);
        shadowOf(fx.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                ListScreens.resolveInfo("com.example.launcher", "Example Launcher"));
    }

    private DebugInfoActivity start() {
        homeApp();
        DebugInfoActivity activity = Robolectric.buildActivity(DebugInfoActivity.class).setup().get();
        // Runs the work queued while the activity started, so the sections hold their final text
        // before they are read.
        ListScreens.idle();
        return activity;
    }

    private static String text(DebugInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(DebugInfoActivity activity, int id) {
        activity.findViewById(id).performClick();
        ListScreens.idle();
    }

    /**
     * The count is cumulative within a test, so the second submission waits for 2 toasts; only
     * then is the latest text compared.
     */
    private static void waitForToast(final String text, final int count) {
        ListScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() == count;
            }
        });
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sectionsShowTheRealState() {
        // Starting the service is what makes its status read "active".
        Robolectric.buildService(DalleTraBackgroundService.class).create().startCommand(0, 1);
        long home = fx.profile("Home");
        fx.placeWidget(home);
        TriggerRule music = fx.trigger(home, "Music", 1);
        music.apps = new String[]{"com.example.player", "sc:1"};
        fx.manager.triggerStore.updateTrigger(music);
        TriggerRule both = fx.trigger(home, "Both", 13, "1", "{\"t\":5,\"c\":[\"Home Wi-Fi\"]}", "{\"t\":4,\"c\":[\"AA:BB\"]}");
        fx.trigger(home, "Mornings", 7, "0800-0900", "0800-0900", "0800-0900", "0800-0900", "0800-0900", "0800-0900", "0800-0900");
        TriggerRule chat = fx.trigger(home, "Chat", 10, "com.example.chat");
        // Three ids are active: Music, Both and virtual part 1 of Both. The active list still has
        // only two rows, one per real trigger.
        fx.manager.setActiveTriggerIds(new LinkedHashSet<>(Arrays.asList(music.id, both.id, MiscUtils.getVirtualId(both.id, 1))));
        prefs.addActiveHiddenBtDevice("AA:BB:CC:DD:EE:FF");
        prefs.setActivateAlarms(new HashSet<>(Arrays.asList(3)));
        prefs.setDeactivateAlarms(new HashSet<>(Arrays.asList(-2)));
        // Lists the app's listener component in the secure setting, which the notification section
        // reports as GRANTED.
        Settings.Secure.putString(fx.app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(fx.app, CAFNotificationListenerService.class).flattenToString());
        prefs.addActiveNotification("com.example.chat");
        fx.manager.addNotificationTrigger(chat.id, "com.example.chat");
        // Registered under virtual part 2 of Both, yet listed under Both's name and real id.
        fx.manager.addNotificationTrigger(MiscUtils.getVirtualId(both.id, 2), "com.example.mail");
        shadowOf(fx.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.2);
        location.setLongitude(16.4);
        location.setAccuracy(30f);
        // Five minutes old; the section shows the same relative span string built from this time.
        location.setTime(System.currentTimeMillis() - 5 * 60 * 1000);
        shadowOf((LocationManager) fx.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        DebugInfoActivity activity = start();

        assertTrue(text(activity, R.id.tv_device_infos).contains("Launcher: Example Launcher\nPname: com.example.launcher\nVersion: 2.0"));
        assertEquals("active", text(activity, R.id.tv_servive_status));
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.ll_active_trigger)).getChildCount());
        LinearLayout combined = (LinearLayout) activity.findViewById(R.id.ll_combined_trigger);
        assertEquals(1, combined.getChildCount());
        TextView name = (TextView) combined.getChildAt(0).findViewById(R.id.tv_combined_trigger_name);
        assertEquals("Both", name.getText().toString());
        // Both is shown green in this state, and its status shows constraint string 1.
        assertEquals(Color.GREEN, name.getCurrentTextColor());
        assertEquals(fx.app.getString(R.string.combined_trigger_constraint_1),
                ((TextView) combined.getChildAt(0).findViewById(R.id.tv_combined_trigger_status_constraint)).getText().toString());
        assertTrue(text(activity, R.id.tv_folder_style).startsWith("AppLayoutType: 0\nAppLayoutConfig: [0]"));
        // Unset layout prefs show side 4, top 10 and bottom 80.
        assertTrue(text(activity, R.id.tv_layout).startsWith("# Homescreen\nSide: 4\nTop: 10\nBottom: 80"));
        // Only the package is listed; the "sc:1" shortcut entry is left out.
        assertEquals("com.example.player\n", text(activity, R.id.tv_music_apps));
        assertTrue(text(activity, R.id.tv_widget_status).contains("(Profile: " + home + ")\n\n\nWidgetId Count matches with config count"));
        assertTrue(text(activity, R.id.tv_prerendered_folder_status).contains("Required Count: 5"));
        String notifications = text(activity, R.id.tv_status_notification);
        assertTrue(notifications.startsWith("NOTIFICATION_ACCESS: GRANTED"));
        assertTrue(notifications.contains("##Active Notifications##\ncom.example.chat"));
        assertTrue(notifications.contains("com.example.chat\nChat (ID: " + chat.id + ")"));
        assertTrue(notifications.contains("com.example.mail\nBoth (ID: " + both.id + ")"));
        assertEquals("AA:BB:CC:DD:EE:FF\n", text(activity, R.id.tv_active_hidden_bt_devices));
        String alarms = text(activity, R.id.tv_alarm_ids);
        assertTrue(alarms.startsWith("Mornings\nActive: "));
        assertTrue(alarms.contains("Deactivate: "));
        assertTrue(alarms.endsWith("# Alarm Ids\nActivate: 3\nDeactivate: -2"));
        assertEquals(DateUtils.getRelativeTimeSpanString(location.getTime()).toString(), text(activity, R.id.tv_last_location_update));
        // The map is read through reflection, and its camera is centred on the last known
        // latitude.
        GoogleMap map = ReflectionHelpers.getField(activity, "map");
        assertEquals(48.2, map.getCameraPosition().target.latitude, 0.0001);
        String permissions = text(activity, R.id.tv_permission_status);
        assertTrue(permissions.contains("ACCESS_FINE_LOCATION: GRANTED"));
        assertTrue(permissions.contains("READ_PHONE_STATE: DENIED"));
    }

    @Test
    public void restartServiceAndLayoutOverlay() {
        DebugInfoActivity activity = start();

        click(activity, R.id.bt_restart_service);
        // Restart stops the service first and starts it again later, so the main looper is
        // advanced 500 ms before checking the start.
        assertEquals(DalleTraBackgroundService.class.getName(), shadowOf(fx.app).getNextStoppedService().getComponent().getClassName());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(DalleTraBackgroundService.class.getName(), shadowOf(fx.app).getNextStartedService().getComponent().getClassName());
        assertEquals("Service Restarted!", ShadowToast.getTextOfLatestToast());

        // Without overlay permission the show button opens the permission settings and starts no
        // service; with it, the overlay service starts.
        ShadowSettings.setCanDrawOverlays(false);
        click(activity, R.id.bt_show_homescreen_layout_overlay);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(fx.app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        click(activity, R.id.bt_show_homescreen_layout_overlay);
        assertEquals(LayoutOverlayService.class.getName(), shadowOf(fx.app).getNextStartedService().getComponent().getClassName());
        click(activity, R.id.bt_hide_homescreen_layout_overlay);
        assertEquals(LayoutOverlayService.class.getName(), shadowOf(fx.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void shortcutOpensTheExportedPaddingDialogAndClearConfigForgetsTheLauncher() throws Exception {
        prefs.setStringPref("launcher_packagename", "com.example.launcher");
        DebugInfoActivity activity = start();

        click(activity, R.id.bt_create_shortcut);
        List<Intent> broadcasts = shadowOf(fx.app).getBroadcastIntents();
        Intent install = broadcasts.get(broadcasts.size() - 1);
        // The launcher can open the shortcut only because its target activity is exported, which
        // is asserted below.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Layout Config", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        ComponentName target = ((Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent();
        assertEquals(AdjustHomescreenActivity.class.getName(), target.getClassName());
        assertTrue(fx.app.getPackageManager().getActivityInfo(target, 0).exported);

        click(activity, R.id.bt_clear_config);
        // Confirming the dialog clears launcher_packagename and finishes the activity.
        ListScreens.positive(ListScreens.dialog());
        assertEquals(null, prefs.getStringPref("launcher_packagename", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void submissionsReachTheLayoutServerAndARefusalShowsItsMessage() throws Exception {
        // Port 0 lets the system pick a free port, and the property carries the resulting root URL
        // to the API client.
        LayoutServer server = new LayoutServer(0).start();
        System.setProperty("caw.api.rootUrl", server.getRootUrl());
        // Clears the cached static client, so an instance from an earlier test is not reused.
        ReflectionHelpers.setStaticField(ApiAsyncTask.class, "api", null);
        try {
            prefs.setIntPref("folderwidget_homescreen_padding_left", 12);
            prefs.setFloatPref("folderwidget_label_text_size", 13f);
            DebugInfoActivity activity = start();

            click(activity, R.id.bt_submit_layout_config);
            ListScreens.positive(ListScreens.dialog());
            waitForToast("Thanks for your help!", 1);

            click(activity, R.id.bt_submit_grid_variant_config);
            MaterialDialog input = ListScreens.dialog();
            input.getInputEditText().setText("4x4");
            ListScreens.positive(input);
            waitForToast("Thanks for your help!", 2);

            // Reads the stored config back with the same model, resources and launcher package
            // used by the submissions.
            TriggerSettings stored = new ApiClient().fetchDeviceConfig(Build.MODEL, fx.app.getResources(),
                    fx.app.getResources().getDisplayMetrics(), "com.example.launcher");
            assertTrue(stored.enabled);
            assertEquals(12, stored.paddingLeft);
            assertEquals(13f, stored.widgetLabelTextSize, 0f);
            // The grid-variant name becomes an element that carries the label text size pref as
            // well.
            assertEquals("4x4", stored.elements.get(0).name);
            assertEquals(13f, stored.elements.get(0).widgetLabelTextSize, 0f);

            // With an empty model the server refuses, and its message appears in the toast.
            ShadowBuild.setModel("");
            click(activity, R.id.bt_submit_grid_variant_config);
            input = ListScreens.dialog();
            input.getInputEditText().setText("5x5");
            ListScreens.positive(input);
            waitForToast("Something went wrong: deviceName is required", 3);
        } finally {
            // Always cleared and stopped, so later tests do not reach a server that is gone.
            System.clearProperty("caw.api.rootUrl");
            server.stop();
        }
    }
}
