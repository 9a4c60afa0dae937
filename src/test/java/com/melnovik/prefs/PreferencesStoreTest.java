/*
 * Checks PreferencesStore's typed getters and setters, the defaults returned for absent keys, and
 * the helpers that keep sets and lists under a single key. Before each test the static singleton
 * is cleared, so getInstance builds a store on the current test application. The cases run in a
 * set, read back, change, read back pattern.
 */
package com.melnovik.prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferencesStoreTest {

    private PreferencesStore prefs;

    @Before
    public void setUp() {
        // Without this reset the static instance would survive from an earlier test and still hold
        // that test's context and values.
        ReflectionHelpers.setStaticField(PreferencesStore.class, "instance", null);
        prefs = PreferencesStore.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void typedPreferencesReadBackWhatWasSetOrTheDefault() {
        int[] def = {1};
        // An unset key returns the caller's default.
        assertEquals(7, prefs.getIntPref("folderwidget_style", 7));
        // assertSame shows the default array itself is returned when the key is absent, not a copy
        // of it.
        assertSame(def, prefs.getIntArrayPref("folderwidget_background_config_0", def));

        prefs.setIntPref("folderwidget_style", 2);
        prefs.setLongPref("lastfolderwidgetconfig_profileid", 5L);
        prefs.setFloatPref("folderwidget_label_text_size", 13.5f);
        prefs.setBooleanPref("two_line_label", true);
        prefs.setStringPref("lastfolderwidgetconfig_label", "Music");
        // 0xffffffff is the int -1, so negative values are part of the round trip.
        prefs.setIntArrayPref("folderwidget_background_config_0", new int[]{0xffffffff, 100, 0});

        assertEquals(2, prefs.getIntPref("folderwidget_style", 7));
        assertEquals(5L, prefs.getLongPref("lastfolderwidgetconfig_profileid", -1L));
        assertEquals(13.5f, prefs.getFloatPref("folderwidget_label_text_size", 14f), 0f);
        assertTrue(prefs.getBooleanPref("two_line_label", false));
        assertEquals("Music", prefs.getStringPref("lastfolderwidgetconfig_label", null));
        assertArrayEquals(new int[]{0xffffffff, 100, 0}, prefs.getIntArrayPref("folderwidget_background_config_0", def));

        prefs.removePref("two_line_label");
        // After removal the key reads as absent again and yields the default.
        assertFalse(prefs.getBooleanPref("two_line_label", false));
    }

    @Test
    public void joinedSetsAndListsKeepTheirElements() {
        prefs.addActiveHiddenBtDevice("AA:BB");
        prefs.addActiveHiddenBtDevice("CC:DD");
        // Adding AA:BB a second time leaves one entry, so the stored collection behaves as a set.
        prefs.addActiveHiddenBtDevice("AA:BB");
        prefs.removeActiveHiddenBtDevice("CC:DD");
        assertEquals(new HashSet<>(Arrays.asList("AA:BB")), prefs.getActiveHiddenBtDevices());
        prefs.clearActiveHiddenBtDevices();
        assertTrue(prefs.getActiveHiddenBtDevices().isEmpty());

        prefs.setActivateAlarms(new HashSet<>(Arrays.asList(3, 7)));
        // a fired alarm is forgotten
        prefs.removeActivateAlarm(3);
        assertEquals(new HashSet<>(Arrays.asList(7)), prefs.getActivateAlarms());

        prefs.setActiveTriggers(new LinkedHashSet<>(Arrays.asList(5L, 2L, 9L)));
        // The LinkedHashSet order 5, 2, 9 comes back unchanged, so the stored form keeps insertion
        // order.
        assertEquals(Arrays.asList(5L, 2L, 9L), Arrays.asList(prefs.getActiveTriggers().toArray()));
        prefs.clearActiveTrigger();
        assertTrue(prefs.getActiveTriggers().isEmpty());
    }

    @Test
    public void notificationTriggersAreAddedAndRemoved() {
        prefs.addNotificationTrigger(4, "com.chat");
        prefs.addNotificationTrigger(6, "com.mail");
        // Each entry is stored as id and package joined by a colon, for example 4 and com.chat
        // give "4:com.chat".
        assertEquals(new HashSet<>(Arrays.asList("4:com.chat", "6:com.mail")), prefs.getNotificationTriggers());

        prefs.removeNotificationTrigger(4, "com.chat");
        // Removing needs the same id and package pair that was added.
        assertEquals(new HashSet<>(Arrays.asList("6:com.mail")), prefs.getNotificationTriggers());
    }
}
