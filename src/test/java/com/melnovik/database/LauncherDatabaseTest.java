/*
 * Runs the trigger and profile database against Robolectric's SQLite. A rule keeps every field
 * through insert, load and update, and profiles own their rules and delete them along with
 * themselves. A profile's trigger types also survive a Parcel, and lookup by app matches whole
 * package names. setUp clears the singleton so each test opens a new database.
 */
package com.melnovik.database;

import android.content.Context;
import android.os.Parcel;

import com.melnovik.model.IdGroup;
import com.melnovik.model.TriggerRule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherDatabaseTest {

    private LauncherDatabase db;

    @Before
    public void setUp() {
        // Without the reset, the static instance would survive from an earlier test with its data.
        ReflectionHelpers.setStaticField(LauncherDatabase.class, "instance", null);
        Context context = RuntimeEnvironment.getApplication();
        db = LauncherDatabase.getInstance(context);
    }

    /**
     * Returns the new row id; both boolean arguments are true for every rule made here.
     */
    private long insert(String name, int type, String[] params, String[] apps, long profileId) {
        return db.insertTrigger(new TriggerRule(name, true, type, params, apps, true, profileId));
    }

    @Test
    public void triggersAreStoredLoadedUpdatedAndDeleted() {
        // The parameters include embedded quotes and the apps include sc:12, to check that the
        // stored form gives back the same strings.
        TriggerRule rule = new TriggerRule("Home", true, 4, new String[]{"7", "\"homenet\""},
                new String[]{"com.a", "sc:12"}, true, 1);
        rule.priority = 2;
        rule.extras.put("com.a", "icon_a");
        long id = db.insertTrigger(rule);
        // A successful insert returns a positive row id.
        assertTrue(id > 0);

        TriggerRule loaded = db.getTrigger(id);
        assertEquals("Home", loaded.name);
        assertEquals(4, loaded.type);
        assertArrayEquals(new String[]{"7", "\"homenet\""}, loaded.params);
        assertArrayEquals(new String[]{"com.a", "sc:12"}, loaded.apps);
        assertEquals(1, loaded.profileId);
        assertEquals(2, loaded.priority);
        // Extras map an app entry to a value and come back with the rule.
        assertEquals("icon_a", loaded.extras.get("com.a"));

        loaded.name = "Office";
        loaded.apps = new String[]{"com.b"};
        assertTrue(db.updateTrigger(loaded));
        assertEquals("Office", db.getTrigger(id).name);
        assertArrayEquals(new String[]{"com.b"}, db.getTrigger(id).apps);
        // Only this rule has type 4, so the type query finds exactly it.
        assertEquals(1, db.getTriggersByType(4).size());

        db.deleteTrigger(id);
        assertNull(db.getTrigger(id));
        assertTrue(db.getAllTriggers().isEmpty());
        // updating a trigger that is gone changes nothing
        assertFalse(db.updateTrigger(loaded));
    }

    @Test
    public void profilesHoldTheirTriggersAndDeletingOneDeletesThem() {
        // A profile given id 1 is stored under that id; new IdGroup("Work") without an id gets one
        // assigned.
        assertEquals(1, db.insertProfile(new IdGroup(1, "Default")));
        long work = db.insertProfile(new IdGroup("Work"));
        long home = insert("Default", 11, new String[0], new String[]{"com.a"}, 1);
        long wifi = insert("Wifi", 4, new String[]{"3", "net"}, new String[]{"com.b"}, work);
        long bt = insert("Car", 3, new String[]{"AA:BB", "car"}, new String[]{"com.c"}, work);
        // the fixed id of an existing profile cannot be inserted twice
        assertEquals(-1, db.insertProfile(new IdGroup(1, "Again")));

        assertTrue(db.updateProfileName(work, "Job"));
        ArrayList<IdGroup> profiles = db.getAllProfiles();
        assertEquals(2, db.getProfileCount());
        // Default, inserted first, comes before the renamed Work profile.
        assertEquals("Default", profiles.get(0).name);
        assertEquals("Job", profiles.get(1).name);

        // the profile list shows the types of each profile's triggers, the default trigger left out
        ArrayList<IdGroup> withTriggers = db.getProfilesWithTriggers();
        assertTrue(withTriggers.get(0).triggerTypes.isEmpty());
        // Work holds a type 4 and a type 3 rule, so its set is {3, 4}, while Default's only rule
        // is of type 11.
        assertEquals(new HashSet<>(Arrays.asList(3, 4)), withTriggers.get(1).triggerTypes);

        HashMap<Long, TriggerRule> map = db.getTriggerMapForProfile(work);
        assertEquals(new HashSet<>(Arrays.asList(wifi, bt)), map.keySet());
        HashSet<Long> both = new HashSet<>(Arrays.asList(1L, work));
        // For profiles 1 and work the map holds all three rules by id, while the list call returns
        // two entries.
        assertEquals(2, db.getTriggersForProfiles(both).size());
        assertEquals(3, db.getTriggerMapForProfiles(both).size());

        db.deleteProfile(work);
        assertEquals(1, db.getProfileCount());
        // Deleting the profile took wifi and bt with it, leaving only the Default rule.
        assertTrue(db.getTriggersForProfile(work).isEmpty());
        assertNull(db.getTrigger(wifi));
        assertEquals(home, db.getAllTriggers().get(0).id);
    }

    @Test
    public void aProfileKeepsItsTriggerTypesThroughAParcel() {
        long work = db.insertProfile(new IdGroup("Work"));
        insert("Wifi", 4, new String[]{"3", "net"}, new String[]{"com.b"}, work);
        insert("Car", 3, new String[]{"AA:BB", "car"}, new String[]{"com.c"}, work);
        Parcel parcel = Parcel.obtain();
        // Work is the only profile in this test, so it is entry 0.
        db.getProfilesWithTriggers().get(0).writeToParcel(parcel, 0);
        // Rewinds so reading starts at the beginning of what was written.
        parcel.setDataPosition(0);

        IdGroup passed = IdGroup.CREATOR.createFromParcel(parcel);
        assertEquals(work, passed.id);
        assertEquals("Work", passed.name);
        assertEquals(new HashSet<>(Arrays.asList(3, 4)), passed.triggerTypes);
    }

    @Test
    public void triggersByAppListOnlyTriggersThatHoldThatApp() {
        long foo = insert("Foo", 2, new String[0], new String[]{"com.foo"}, 1);
        // com.foobar starts with com.foo, yet the search returns only Foo, so packages are matched
        // whole.
        insert("Foobar", 1, new String[0], new String[]{"com.foobar", "com.x"}, 1);

        ArrayList<TriggerRule> found = db.getTriggersByApp("com.foo");
        assertEquals(1, found.size());
        assertEquals(foo, found.get(0).id);
    }
}
