/*
 * Exercises the create-trigger wizard end to end under Robolectric. Each test prepares host state
 * first: paired Bluetooth devices, configured Wi-Fi networks, geocoder answers, secure settings or
 * preferences. It then opens the wizard through a fresh WizardDriver, picks a type on page 0,
 * fills the config on page 1 and saves with the Mail app on page 2. The saved TriggerRule's params
 * and name are checked, and so are the texts the trigger list shows afterwards. Two nested classes
 * replace host behaviour for single tests through @Config shadows and are steered by static fields
 * the tests set first. A few tests build config views directly to check how they derive their
 * config without the wizard.
 */
package com.melnovik;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.melnovik.model.CombinedTriggerConstraints;
import com.melnovik.model.TriggerRule;
import com.melnovik.util.MiscUtils;
import com.melnovik.views.config.CombinedTriggerConfigView;
import com.melnovik.views.config.GeofenceConfigView;
import com.melnovik.views.config.IntentConfigView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each trigger kind with a config page, picked from the Android host's state, saved with an app
 * and shown with its details on the trigger list; a config left incomplete keeps the wizard there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a screen tall enough to show every trigger type
public class TriggerConfigWizardTest {

    /**
     * JUnit builds a new instance per test method, so each test gets its own driver with its own
     * fixture, installed apps and profile.
     */
    private final WizardDriver w = new WizardDriver();

    /** Taps the list row showing this text on the config page. */
    private void tapRow(String text) {
        // Searches every shown list on the current config page, row by row in child order, and
        // clicks the first row whose shown texts contain the exact string. Only attached rows are
        // seen, so the tall screen qualifier keeps whole lists laid out.
        for (RecyclerView list : WizardDriver.find(w.configView(), RecyclerView.class)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (WizardDriver.texts(list.getChildAt(i)).contains(text)) {
                    list.getChildAt(i).performClick();
                    // Idling lets the page react to the click, such as updating its selection and
                    // FAB visibility, before the caller goes on.
                    WizardDriver.idle(1000);
                    return;
                }
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /** The wizard is on the apps page: pick Mail and save. */
    private TriggerRule saveWithMail() {
        // Page 2 is the app grid; asserting it here makes a test fail at this point when its
        // config did not let the wizard advance.
        assertEquals(2, w.page());
        // No shortcuts precede the apps here, so Mail's cell is the add tile plus Mail's index in
        // the wizard's app list.
        w.tapApp("com.example.mail", 0);
        return w.save();
    }

    /** Grants the Bluetooth permissions and pairs a device named "Car kit", with Bluetooth on or off. */
    private void pairCarKit(boolean bluetoothOn) {
        // Both permissions are granted before the wizard opens, so the Bluetooth page is not
        // stopped by a permission check when it reads the bonded set.
        shadowOf(w.fx.app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(car).setName("Car kit");
        // The bonded set holds only this device, so the page offers a single row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(car)));
        // With false the adapter starts off, which the refusing-adapter test needs so that the
        // enable button is offered.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
    }

    @Test
    public void bluetoothTriggerPicksAPairedDevice() {
        pairCarKit(true);
        w.open();
        w.pickType(3);
        // Until a device is chosen the config is incomplete, so the FAB that advances stays
        // hidden.
        assertFalse("no device yet", w.fabShown());
        tapRow("Car kit");
        TriggerRule saved = saveWithMail();
        // Params are the device address then its name, and the name also becomes the trigger's
        // name.
        assertArrayEquals(new String[]{"00:11:22:33:44:55", "Car kit"}, saved.params);
        assertEquals("Car kit", saved.name);
        // serviceTold accepts either a started trigger service or a "trigger_changed" local
        // broadcast.
        assertTrue(w.serviceTold());
        assertTrue(w.backToList().contains("Car kit"));
    }

    @Test
    public void wifiTriggerPicksAConfiguredNetwork() {
        WifiManager wifi = (WifiManager) w.fx.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration keeps a plain-text SSID inside double quotes; the row text and the
        // saved name carry it without them.
        home.SSID = "\"Home net\"";
        // The id addNetwork returns is what the trigger stores as its first param.
        int id = wifi.addNetwork(home);
        // A sticky broadcast is also delivered to receivers registered later, so the config page
        // sees Wi-Fi as enabled as soon as it registers.
        w.fx.app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        w.open();
        w.pickType(4);
        assertFalse("no network yet", w.fabShown());
        tapRow("Home net");
        TriggerRule saved = saveWithMail();
        // Params are the network id as a string, then the unquoted SSID.
        assertArrayEquals(new String[]{String.valueOf(id), "Home net"}, saved.params);
        assertTrue(w.serviceTold());
        assertTrue(w.backToList().contains("Home net"));
    }

    @Test
    public void wifiEnabledAfterFailedTriesListsTheNetworksAndTurnsWifiOffAgain() {
        WifiManager wifi = (WifiManager) w.fx.app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home net\"";
        wifi.addNetwork(home);
        wifi.setWifiEnabled(false);
        // While the shadow is not modifiable, setWifiEnabled has no effect, so the first two taps
        // on the enable button leave Wi-Fi off.
        shadowOf(wifi).setWifiModifiable(false);
        w.open();
        w.pickType(4);
        w.configView().findViewById(R.id.enable_wifi).performClick();
        w.configView().findViewById(R.id.enable_wifi).performClick();
        // Only the third tap can switch Wi-Fi on.
        shadowOf(wifi).setWifiModifiable(true);
        w.configView().findViewById(R.id.enable_wifi).performClick();
        // This one-off state broadcast tells the page that Wi-Fi came up, so it then lists the
        // configured networks.
        w.fx.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        WizardDriver.idle(500);
        tapRow("Home net");
        // After the pick Wi-Fi is off again, as it was before the enable taps.
        assertFalse(wifi.isWifiEnabled());
    }

    /** The host's Bluetooth adapter, refusing to switch on while refuse is set. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingBluetoothAdapter extends ShadowBluetoothAdapter {
        /**
         * Static, so the value outlives a single test; each test using this shadow sets it before
         * it opens the wizard.
         */
        static boolean refuse = true;

        @Implementation
        @Override
        protected boolean enable() {
            // The && short-circuits: while refuse is set, the parent's enable is never reached and
            // the adapter stays off. Once refuse is cleared, the parent's result is returned.
            return !refuse && super.enable();
        }
    }

    @Test
    @Config(shadows = RefusingBluetoothAdapter.class)
    public void bluetoothEnabledAfterFailedTriesListsTheDevicesAndTurnsBluetoothOffAgain() {
        pairCarKit(false);
        // Set explicitly, because the static may still hold a value left by an earlier test.
        RefusingBluetoothAdapter.refuse = true;
        w.open();
        w.pickType(3);
        w.configView().findViewById(R.id.enable_bt).performClick();
        w.configView().findViewById(R.id.enable_bt).performClick();
        RefusingBluetoothAdapter.refuse = false;
        w.configView().findViewById(R.id.enable_bt).performClick();
        // The state-on broadcast lets the page list the bonded device. Picking Car kit must then
        // leave the adapter disabled, as it was at the start.
        w.fx.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        WizardDriver.idle(500);
        tapRow("Car kit");
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /** The host's geocoder backend, answering every reverse lookup with the addresses set. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * The same list answers every lookup, whatever the coordinates or maxResults; tests assign
         * it before opening the wizard.
         */
        static List<Address> addresses;

        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets the config page try address lookups at all.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    @Test
    @Config(shadows = HostGeocoder.class)
    public void geofenceTriggerTakesAPlaceAndRadiusWithItsAddress() {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main Street");
        address.setLocality("Springfield");
        address.setCountryName("USA");
        HostGeocoder.addresses = Arrays.asList(address);
        w.open();
        w.pickType(5);
        // The geofence page requests a permission when picked; once it is granted the wizard must
        // stand on page 1.
        w.grantRequestedPermission();
        assertEquals(1, w.page());
        GeofenceConfigView place = (GeofenceConfigView) w.configView();
        MapView map = WizardDriver.find(place, MapView.class).get(0);
        // density turns the dp offsets of the tap into pixels.
        float density = map.getResources().getDisplayMetrics().density;
        // the camera is on 0, 0 at zoom 2 (a world 1024 dp wide): a tap 32 dp east and 64 dp north of it
        float x = map.getWidth() / 2f + 32 * density, y = map.getHeight() / 2f - 64 * density;
        // Equal start and end points make this drag a single tap at that point of the map.
        WizardDriver.drag(map, x, y, x, y);
        place.onProgressChanged((SeekBar) place.findViewById(R.id.sb_radiusconfig), 50, true); // dragged to the middle; the host is in the USA
        // Progress 50 gives a radius of 1100 m, the saved third param. 1100 / 1609.344 ≈ 0.6835,
        // which the US locale shows rounded as 0.68mi.
        assertEquals("0.68mi", ((TextView) place.findViewById(R.id.tv_radius)).getText().toString());
        w.tapFab();
        TriggerRule saved = saveWithMail();
        // Worked from the tap: 64 dp of a 1024 dp world is 1/16 of the Mercator height, so y =
        // 2π/16 ≈ 0.393 and latitude = atan(sinh 0.393) ≈ 21.943°. Longitude is 360 × 32 / 1024 =
        // 11.25°.
        assertEquals(21.943, Double.parseDouble(saved.params[0]), 1e-3);
        assertEquals(11.25, Double.parseDouble(saved.params[1]), 1e-3);
        // Params 2 and 3 are the radius in metres and the address; the name joins locality and
        // country and leaves out the street line.
        assertArrayEquals(new String[]{"1100.0", "Springfield, USA"}, Arrays.copyOfRange(saved.params, 2, 4));
        assertEquals("Springfield, USA", saved.name);
        w.backToList();
        // The list shows its own map after returning; reflection reads the circles drawn on it so
        // the stored centre and radius can be checked there.
        map = WizardDriver.find(w.listController.get().getWindow().getDecorView(), MapView.class).get(0);
        List<Circle> circles = ReflectionHelpers.getField(ReflectionHelpers.<GoogleMap>getField(map, "map"), "circles");
        assertEquals(21.943, circles.get(0).getCenter().latitude, 1e-3);
        assertEquals(1100.0, circles.get(0).getRadius(), 1e-9);
    }

    @Test
    @Config(shadows = HostGeocoder.class)
    public void geofenceAddressOfAPlaceWithNeitherStreetNorTownIsItsCountry() {
        Address address = new Address(Locale.US);
        address.setCountryName("Norway");
        HostGeocoder.addresses = Arrays.asList(address);
        w.open();
        w.pickType(5);
        w.grantRequestedPermission();
        GeofenceConfigView place = (GeofenceConfigView) w.configView();
        // The map click is called directly at a point whose only address part is a country, and
        // idling lets the lookup's result reach the page.
        place.onMapClick(new LatLng(78.2, 15.6));
        WizardDriver.idle(1000);
        // With neither address line nor locality, the shown address falls back to the country name
        // alone.
        assertEquals("Norway", ((TextView) place.findViewById(R.id.tv_adress)).getText().toString());
    }

    /**
     * Clicks the given time field to open its dialog, sets hour and minute on the dialog's picker
     * and confirms with the positive button. Each idle makes the dialog exist, then lets its
     * result reach the page, before the next step.
     */
    private void pickTime(int field, int hour, int minute) {
        w.configView().findViewById(field).performClick();
        WizardDriver.idle(500);
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        TimePicker time = (TimePicker) picker.findViewById(R.id.tp_timepicker);
        time.setHour(hour);
        time.setMinute(minute);
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        WizardDriver.idle(500);
    }

    @Test
    public void timedTriggerTakesDaysAndTimesFromThePicker() {
        w.open();
        w.pickType(7);
        assertFalse("no day yet", w.fabShown());
        w.tapDay(0); // Monday
        w.tapDay(2); // Wednesday
        // 8:30 and 17:00 are stored together as the range "0830-1700".
        pickTime(R.id.ll_start_time, 8, 30);
        pickTime(R.id.ll_end_time, 17, 0);
        w.tapFab();
        TriggerRule saved = saveWithMail();
        // Sunday first; the off days after the last on day are not stored.
        assertArrayEquals(new String[]{"", "0830-1700", "", "0830-1700"}, saved.params);
        // In the stored array index 0 is Sunday, so Monday and Wednesday land at 1 and 3 with
        // Tuesday empty. Thursday to Saturday add nothing, which leaves four entries.
        List<String> list = w.backToList();
        // The list joins the chosen days' names with a comma; indices 1 and 3 match the stored
        // positions.
        assertTrue(list.contains(MiscUtils.getDayName(w.fx.app, 1) + ", " + MiscUtils.getDayName(w.fx.app, 3)));
        assertTrue(list.contains("08:30 - 17:00"));
    }

    @Test
    public void intentTriggerShowsTheBroadcastToCopyAndSavesItsId() {
        // The pref is set before open, because the type list is built when the wizard opens and
        // type 8 must be offered there.
        w.fx.manager.getPrefs().setTaskerTriggerEnabled(true);
        w.open();
        w.pickType(8);
        ((EditText) w.configView().findViewById(R.id.et_trigger_id)).setText("door");
        // Tapping the activate-extra row copies the extra, "t:" followed by the typed id.
        w.configView().findViewById(R.id.ll_activate_extra).performClick();
        ClipboardManager clipboard = (ClipboardManager) w.fx.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("t:door", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The deactivate-action row copies the action string from resources and replaces the
        // earlier clip.
        w.configView().findViewById(R.id.ll_deactivate_action).performClick();
        assertEquals(w.fx.app.getString(R.string.config_intent_trigger_action_deactivate),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        w.tapFab();
        TriggerRule saved = saveWithMail();
        // Only the id is stored; the list shows it in its extra form.
        assertArrayEquals(new String[]{"door"}, saved.params);
        assertTrue(w.backToList().contains("t:door"));
    }

    @Test
    public void intentIdIsStoredAsTheExtraShownToCopyWithoutSurroundingSpaces() {
        // Built outside the wizard to check how the view derives its config by itself; the
        // validity listener does nothing.
        IntentConfigView view = new IntentConfigView(new ContextThemeWrapper(w.fx.app, R.style.AppTheme), null, valid -> { }, null, true);
        ((EditText) view.findViewById(R.id.et_trigger_id)).setText(" door ");
        // The spaces around the typed id are dropped, so the stored id, the shown extra and the
        // name "Intent door" all agree.
        assertEquals("t:" + view.getTriggerConfig()[0], ((TextView) view.findViewById(R.id.tv_activate_extra)).getText().toString());
        assertEquals("Intent door", view.getTriggerName());
    }

    @Test
    public void incompleteConfigsDoNotLetTheWizardGoOn() {
        w.fx.manager.getPrefs().setTaskerTriggerEnabled(true);
        w.open();
        w.pickType(7);
        // Day 5 is Saturday; one ticked day completes the config and shows the FAB.
        w.tapDay(5);
        assertTrue(w.fabShown());
        w.tapDay(5); // no day left
        assertFalse(w.fabShown());
        // Back returns to the type list, so another type can be picked in the same wizard.
        w.wizard.onBackPressed();
        WizardDriver.idle(500);
        w.pickType(8);
        assertTrue(w.fabShown());
        ((EditText) w.configView().findViewById(R.id.et_trigger_id)).setText("  ");
        // Idling lets the edited text update validity; an id made only of spaces counts as empty
        // and hides the FAB.
        WizardDriver.idle(500);
        assertFalse(w.fabShown());
        // The wizard stays on the config page.
        assertEquals(1, w.page());
    }

    @Test
    public void notificationTriggerPicksTheAppWhoseNotificationsCount() {
        // The app's notification listener is marked as enabled in secure settings before the
        // wizard opens; the test then expects the page to list the installed apps.
        Settings.Secure.putString(w.fx.app.getContentResolver(), "enabled_notification_listeners",
                "com.melnovik/com.melnovik.backgroundservice.CAFNotificationListenerService");
        w.open();
        w.pickType(10);
        tapRow("Maps");
        TriggerRule saved = saveWithMail();
        assertArrayEquals(new String[]{"com.example.maps", "Maps"}, saved.params);
        // Saving also records the trigger in prefs as "<id>:<package>".
        assertTrue(w.fx.manager.getPrefs().getNotificationTriggers().contains(saved.id + ":com.example.maps"));
        assertTrue(w.backToList().contains("Maps"));
    }

    @Test
    public void combinedTriggerJoinsTwoSubTriggersEachConfiguredInItsDialog() {
        // The unlock pref is set first; without it the type leads to the info fragment instead, as
        // the last test shows.
        w.fx.manager.getPrefs().setBooleanPref("combined_trigger_unlocked", true);
        w.open();
        w.pickType(13);
        assertFalse(w.fabShown());
        w.configView().findViewById(R.id.fl_subtrigger_1).performClick();
        WizardDriver.idle(500);
        // Picking type 1 for the first slot needs no further input, while type 7 in the second
        // slot opens its config dialog, taken next as the latest dialog.
        WizardDriver.pickTypeIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 1);
        w.configView().findViewById(R.id.fl_subtrigger_2).performClick();
        WizardDriver.idle(500);
        WizardDriver.pickTypeIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 7);
        MaterialDialog config = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Only Sunday is ticked and no times are picked, so the whole-day range "0000-2400" is
        // stored.
        WizardDriver.tapDay(config.getCustomView(), 6); // Sunday
        config.getActionButton(DialogAction.POSITIVE).performClick();
        WizardDriver.idle(500);
        // Choosing the first operator completes the config; the FAB appears and the saved first
        // param is "1".
        w.configView().findViewById(R.id.fl_combined_trigger_operator_1).performClick();
        assertTrue(w.fabShown());
        w.tapFab();
        TriggerRule saved = saveWithMail();
        assertEquals("1", saved.params[0]);
        // params[1] is the first sub-trigger's config, whose type parses as 1. params[2] is the
        // second's config, whose first day entry, Sunday, holds the full day.
        assertEquals(1, (int) MiscUtils.parseConfig(saved.params[1]).first);
        assertEquals("0000-2400", MiscUtils.parseConfig(saved.params[2]).second[0]);
        List<String> list = w.backToList();
        assertTrue(list.contains(w.fx.app.getString(R.string.combined_trigger_constraint_1)));
        // Day index 0, Sunday, appears after the range in the list text.
        assertTrue(list.contains("00:00 - 24:00 (" + MiscUtils.getDayName(w.fx.app, 0) + ")"));
    }

    @Test
    public void combinedTriggerWithAnEmptyConfigTakesAnOperator() {
        // Given no sub-trigger configs and an empty list, the view still accepts an operator.
        CombinedTriggerConfigView view = new CombinedTriggerConfigView(new ContextThemeWrapper(w.fx.app, R.style.AppTheme),
                new String[0], valid -> { }, null, false, new ArrayList<>());
        view.findViewById(R.id.fl_combined_trigger_operator_2).performClick();
        // The second operator cell stores MODE_THIRD as the first param.
        assertEquals(String.valueOf(CombinedTriggerConstraints.MODE_THIRD), view.getTriggerConfig()[0]);
    }

    @Test
    public void lockedCombinedTriggerGoesToThePurchaseInstead() {
        w.open();
        w.pickType(13);
        // Without the unlock pref the wizard stays on page 0 and shows the fragment tagged
        // "combined_trigger_info", and no activity is started.
        assertEquals(0, w.page());
        assertTrue(w.wizard.getSupportFragmentManager().findFragmentByTag("combined_trigger_info") != null);
        assertNull(shadowOf(w.wizard).getNextStartedActivity());
    }
}
