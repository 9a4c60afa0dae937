/*
 * Drives the trigger background service under Robolectric and checks, per kind of trigger, that
 * the matching system event turns a rule on and the opposite event turns it off. Every test adds
 * rules through the shared EngineFixture and starts the service with startService. It then feeds
 * in broadcasts, location fixes, notifications or alarms, idling the main looper so queued work
 * runs before fx.isActive is checked. Wi-Fi, time-window and combined rules also test timing and
 * logic: a delayed re-check after a disconnect, alarms at a window's edges, and AND, OR and
 * first-without-second pairs. The default time zone is JVM-wide state, so tearDown puts it back.
 */
package com.melnovik.backgroundservice;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.melnovik.R;
import com.melnovik.model.TriggerRule;
import com.melnovik.trigger.EngineFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background service started for a profile shown by a folder widget: each kind of trigger
 * switches on with its event and off with the reverse event, the active set is stored and
 * "trigger_status_changed" is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerServiceTest {

    private EngineFixture fx;
    private long profile;
    /**
     * Captured when JUnit builds the instance for a test, before setLocalTime can change the
     * default, so tearDown has the real zone to restore.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        fx = new EngineFixture();
        // The rules each test adds go into this profile, and the widget puts the profile on
        // screen.
        profile = fx.profile("Home");
        fx.placeWidget(profile);
        // Granted up front, as the geofence and call tests work with location fixes and
        // phone-state broadcasts.
        shadowOf(fx.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // The battery state is always there on a device, as a sticky broadcast.
        fx.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    @After
    public void tearDown() {
        // Restores the zone setLocalTime may have changed; the default is shared by the whole JVM,
        // so a leftover offset would shift the clock of later tests.
        TimeZone.setDefault(defaultZone);
    }

    private void startService() {
        // Creates the service and delivers one start command with flags 0 and start id 1, as the
        // system would after a start request.
        Robolectric.buildService(DalleTraBackgroundService.class).create().startCommand(0, 1);
        // Runs what the service posted while starting, so the rules' initial states are settled
        // before a test reads them.
        ShadowLooper.idleMainLooper();
    }

    /** The event activates the trigger, the reverse event deactivates it. */
    private void assertSwitches(TriggerRule rule, Intent on, Intent off) {
        // Cleared first, so the check below only sees a status broadcast caused by this on event.
        fx.localBroadcasts.clear();
        fx.send(on);
        assertTrue(rule.name + " on", fx.isActive(rule));
        assertTrue(fx.localBroadcasts.contains("trigger_status_changed"));
        fx.send(off);
        assertFalse(rule.name + " off", fx.isActive(rule));
    }

    @Test
    public void broadcastTriggersSwitchOnWithTheirEventAndOffWithTheReverse() {
        TriggerRule headset = fx.trigger(profile, "Headset", 1);
        TriggerRule charger = fx.trigger(profile, "Charger", 2);
        TriggerRule car = fx.trigger(profile, "Car", 3, "00:11:22:33:44:55");
        TriggerRule wifi = fx.trigger(profile, "Office", 4, "7");
        TriggerRule call = fx.trigger(profile, "Call", 6);
        TriggerRule tasker = fx.trigger(profile, "Tasker", 8, "morning");
        startService();
        // The sticky battery broadcast from setUp reports EXTRA_PLUGGED 0, so the charger rule
        // starts off.
        assertFalse(fx.isActive(charger));

        // Only the state extra differs between the two intents: 1 when plugged in, 0 when
        // unplugged.
        assertSwitches(headset, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1),
                new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("microphone", 1));
        assertSwitches(charger, new Intent(Intent.ACTION_POWER_CONNECTED), new Intent(Intent.ACTION_POWER_DISCONNECTED));

        // The same device rides on both the connect and the disconnect intent, and its address
        // equals the car rule's parameter.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        assertSwitches(car, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device),
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));

        // Off-hook turns the call rule on and idle turns it off again.
        assertSwitches(call, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK),
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));

        // The actions are read from string resources, so the test follows what the app configures;
        // the t extra carries morning, the parameter the Tasker rule was made with.
        String activate = fx.app.getString(R.string.config_intent_trigger_action_activate);
        String deactivate = fx.app.getString(R.string.config_intent_trigger_action_deactivate);
        assertSwitches(tasker, new Intent(activate).putExtra("t", "morning"), new Intent(deactivate).putExtra("t", "morning"));

        // Wi-Fi: network 7 connects; after a disconnect the service checks again 10 s later.
        wifiConnected(7);
        assertTrue(fx.isActive(wifi));
        wifiDisconnected();
        // Still on right after the disconnect, because the service waits before re-checking, so a
        // brief drop does not switch the rule off.
        assertTrue(fx.isActive(wifi));
        // Advancing the looper clock by 10 s runs the delayed check, which finds network 7 gone
        // and turns the rule off.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(fx.isActive(wifi));
    }

    @Test
    public void movingToAnotherWifiNetworkSwitchesThePreviousNetworksTriggerOff() {
        TriggerRule home = fx.trigger(profile, "HomeNet", 4, "7");
        TriggerRule office = fx.trigger(profile, "OfficeNet", 4, "3");
        startService();

        wifiConnected(7);
        wifiDisconnected();
        // The move to network 3 lands 2 s into the 10 s wait, so the pending check sees network 3
        // connected rather than 7.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        wifiConnected(3);
        // Past the end of the wait, home is off because the network is now 3, and office stays on
        // from its own connect.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(fx.isActive(home));
        assertTrue(fx.isActive(office));
    }

    @Test
    public void triggerActionWithoutExtrasChangesNothing() {
        TriggerRule tasker = fx.trigger(profile, "Tasker", 8, "morning");
        startService();
        // The rule is put on first, so the stray intents below could only show up as a wrong
        // switch-off.
        fx.send(new Intent(fx.app.getString(R.string.config_intent_trigger_action_activate)).putExtra("t", "morning"));

        // Both actions arrive without the t extra and change nothing, so the rule stays on from
        // the first activate.
        fx.send(new Intent(fx.app.getString(R.string.config_intent_trigger_action_deactivate)));
        fx.send(new Intent(fx.app.getString(R.string.config_intent_trigger_action_activate)));
        assertTrue(fx.isActive(tasker));
    }

    @Test
    public void bluetoothRefreshSwitchesTriggersOnceEveryProfileAnswered() {
        TriggerRule car = fx.trigger(profile, "Car", 3, "00:11:22:33:44:55");
        TriggerRule watch = fx.trigger(profile, "Watch", 3, "66:77:88:99:AA:BB");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // As on Android 10 and later, the health profile never answers.
        profilesConnect("66:77:88:99:AA:BB", "00:11:22:33:44:55");
        // The proxies are set before startService, so the query the service makes at start already
        // finds both devices.
        startService();
        // The watch is reported by the headset profile and the car by PAN, which is asked last;
        // both rules being on shows the answers of all profiles were combined.
        assertTrue(fx.isActive(car));
        assertTrue(fx.isActive(watch));

        // A reload asks again; nothing changed, so no trigger goes off on the way.
        profilesConnect("66:77:88:99:AA:BB", "00:11:22:33:44:55");
        fx.localBroadcasts.clear();
        // trigger_changed makes the service reload its rules and ask the profiles again.
        LocalBroadcastManager.getInstance(fx.app).sendBroadcast(new Intent("trigger_changed"));
        ShadowLooper.idleMainLooper();
        // No status broadcast means no rule went off and back on while the answers came in.
        assertFalse(fx.localBroadcasts.contains("trigger_status_changed"));
        assertTrue(fx.isActive(car));
    }

    /** The headset profile has the first device connected, the PAN profile (asked last) the second. */
    private static void profilesConnect(String headsetDevice, String panDevice) {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // A2DP is registered with an empty list, so it answers but reports no device.
        adapter.setProfileProxy(BluetoothProfile.HEADSET, profileWith(headsetDevice));
        adapter.setProfileProxy(BluetoothProfile.A2DP, profileWith());
        // Input device and PAN.
        adapter.setProfileProxy(4, profileWith());
        adapter.setProfileProxy(5, profileWith(panDevice));
    }

    /** A profile proxy that lists the given devices as connected. */
    private static BluetoothProfile profileWith(String... addresses) {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (String address : addresses) {
            devices.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        }
        // The proxy answers every method except equals with the device list, which covers
        // getConnectedDevices; equals compares identity, so one proxy is only equal to itself.
        // With no addresses the list is empty, a profile with nothing connected.
        return (BluetoothProfile) Proxy.newProxyInstance(BluetoothProfile.class.getClassLoader(), new Class<?>[]{BluetoothProfile.class},
                (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : devices);
    }

    private void wifiConnected(int networkId) {
        // The rule made with "7" switches on when this id is 7.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        fx.send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo(NetworkInfo.State.CONNECTED))
                .putExtra(WifiManager.EXTRA_WIFI_INFO, info));
    }

    private void wifiDisconnected() {
        // Unlike a connect, no WifiInfo extra is attached.
        fx.send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo(NetworkInfo.State.DISCONNECTED)));
    }

    private static NetworkInfo networkInfo(NetworkInfo.State state) {
        // Only CONNECTED maps to a connected detailed state; every other state is reported as
        // DISCONNECTED.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Wi-Fi type with subtype 0, marked available.
        return ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    @Test
    public void notificationOfTheChosenAppSwitchesItsTrigger() {
        TriggerRule chat = fx.trigger(profile, "Chat", 10, "com.example.chat");
        // The package is registered with the manager as well as being the rule's parameter.
        fx.manager.addNotificationTrigger(chat.id, "com.example.chat");
        startService();
        // The listener is built directly and its callbacks are called by hand, since nothing binds
        // it in the test.
        CAFNotificationListenerService listener = Robolectric.buildService(CAFNotificationListenerService.class).create().get();

        listener.onNotificationPosted(notification("com.example.chat"));
        ShadowLooper.idleMainLooper();
        assertTrue(fx.isActive(chat));
        listener.onNotificationRemoved(notification("com.example.chat"));
        ShadowLooper.idleMainLooper();
        assertFalse(fx.isActive(chat));
    }

    private static StatusBarNotification notification(String pkg) {
        // Package and op package are both pkg, while id 1, the null tag and the zero uid, pid and
        // score are fixed, so only the package tells one app's notification from another's.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, new Notification(), Process.myUserHandle(), System.currentTimeMillis());
    }

    @Test
    public void timeWindowSwitchesOnAndOffByItsAlarms() {
        // All seven entries hold the same 1000-1400 window, so whichever entry applies, 12:30 is
        // inside and 18:30 outside.
        TriggerRule work = fx.trigger(profile, "Work", 7, "1000-1400", "1000-1400", "1000-1400", "1000-1400", "1000-1400", "1000-1400", "1000-1400");
        // At 18:30 local the rule starts off, and both alarms fired below must already be
        // scheduled by start-up.
        setLocalTime(18);
        startService();
        assertFalse(fx.isActive(work));

        // The alarms the service scheduled fire at the window's start and end.
        setLocalTime(12);
        fire("alarm_trigger_activate");
        assertTrue(fx.isActive(work));
        setLocalTime(18);
        fire("alarm_trigger_deactivate");
        assertFalse(fx.isActive(work));
    }

    /** Moves the local clock by time zone so that now is about the given hour. */
    private static void setLocalTime(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes to add to UTC so that local time reads hour:30; for hour 18 at 03:10 UTC this is
        // 1110 - 190 = 920.
        int offset = hour * 60 + 30 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
        // Folds the offset into -720..719, since an offset under half a day always reaches the
        // same clock time; 920 becomes -520, and the extra +1440 covers the negative remainder of
        // %, so -1400 (hour 0 at 23:50 UTC) becomes 40.
        offset = ((offset + 720) % 1440 + 1440) % 1440 - 720;
        // -520 is written as GMT-08:40, which puts the local clock at 18:30 on the previous day.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    private void fire(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) fx.app.getSystemService(Context.ALARM_SERVICE));
        // Takes the first scheduled alarm whose PendingIntent wraps an intent with the given
        // action, read back through getSavedIntent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No match means the service never scheduled that alarm, which fails the test.
        throw new AssertionError("no alarm " + action);
    }

    @Test
    public void fixInsideTheGeofenceSwitchesItsTriggerOnAndAFixOutsideOff() {
        // The first fix below lies about 60 m from 52.52, 13.405 and the second about 24 km away,
        // so they land inside and far outside a 200 m radius.
        TriggerRule office = fx.trigger(profile, "Office", 5, "52.52", "13.405", "200");
        startService();
        LocationManager locationManager = (LocationManager) fx.app.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(locationManager).simulateLocation(location(52.5205, 13.4052));
        ShadowLooper.idleMainLooper();
        assertTrue(fx.isActive(office));
        shadowOf(locationManager).simulateLocation(location(52.40, 13.10));
        ShadowLooper.idleMainLooper();
        assertFalse(fx.isActive(office));
    }

    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Stamped with the current time, like a fresh fix.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void combinedTriggersFollowTheirTwoConditions() {
        String headset = "{\"t\":1,\"c\":[]}";
        String charger = "{\"t\":2,\"c\":[]}";
        // Parameters are the mode followed by two nested triggers as JSON, headset (t 1) then
        // charger (t 2), each with an empty c.
        TriggerRule both = fx.trigger(profile, "Both", 13, "0", headset, charger);
        TriggerRule either = fx.trigger(profile, "Either", 13, "1", headset, charger);
        TriggerRule firstOnly = fx.trigger(profile, "First only", 13, "2", headset, charger);
        startService();

        // Headset only: AND needs both, OR needs one and mode 2 wants the first without the
        // second, giving false, true, true.
        fx.send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertStates(both, false, either, true, firstOnly, true);
        // With both conditions holding, mode 2 goes off because the second one is now true.
        fx.send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertStates(both, true, either, true, firstOnly, false);
        // Charger alone keeps OR on but satisfies neither AND nor first-without-second.
        fx.send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertStates(both, false, either, true, firstOnly, false);
        // With neither condition left, every rule is off.
        fx.send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertStates(both, false, either, false, firstOnly, false);
    }

    private void assertStates(TriggerRule a, boolean aActive, TriggerRule b, boolean bActive, TriggerRule c, boolean cActive) {
        // The rule name is the failure message, showing which of the three disagreed.
        assertEquals(a.name, aActive, fx.isActive(a));
        assertEquals(b.name, bActive, fx.isActive(b));
        assertEquals(c.name, cActive, fx.isActive(c));
    }
}
