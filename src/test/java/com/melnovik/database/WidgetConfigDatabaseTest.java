/*
 * Tests the widget configuration table, where each config is keyed by widget id and widget type. A
 * config holds a profile, a selected trigger, a pinned flag and extras, and can be found by
 * widget, profile or type. A second test covers how selections are cleared when rules change and
 * how widgets move when a profile goes.
 */
package com.melnovik.database;

import com.melnovik.model.TriggerParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigDatabaseTest {

    private WidgetConfigDatabase db;

    @Before
    public void setUp() {
        // Resets the singleton so each test starts on a new database.
        ReflectionHelpers.setStaticField(WidgetConfigDatabase.class, "instance", null);
        db = WidgetConfigDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    private void insert(int widgetId, int widgetType, long profileId, long selectedTrigger, boolean pinned) {
        TriggerParams config = new TriggerParams(widgetId, widgetType, profileId);
        config.selectedTriggerId = selectedTrigger;
        config.pinned = pinned;
        // Each widget gets its own label extra, to check that extras come back with the config.
        config.extras.put("label", "Folder " + widgetId);
        db.insertWidgetConfig(config);
    }

    @Test
    public void configsAreStoredPerWidgetAndFoundByWidgetProfileAndType() {
        insert(11, 1, 1, -1, false);
        insert(12, 1, 2, 5, true);
        insert(13, 2, 2, -1, false);

        // Widget 13 is of type 2, so asking for type 1 returns only 11 and 12.
        HashMap<Integer, TriggerParams> byWidget = db.getWidgetConfigs(new Integer[]{11, 12, 13}, 1);
        assertEquals(new HashSet<>(Arrays.asList(11, 12)), byWidget.keySet());
        TriggerParams twelve = byWidget.get(12);
        assertEquals(2, twelve.profileId);
        assertEquals(5, twelve.selectedTriggerId);
        assertTrue(twelve.pinned);
        assertEquals("Folder 12", twelve.extras.get("label"));

        assertEquals(new HashSet<>(Arrays.asList(12, 13)), db.getWidgetConfigsByProfile(2).keySet());
        // Profile 2 has widgets 12 and 13, but only 12 is of type 1.
        assertEquals(Arrays.asList(12), db.getWidgetIdsForProfile(2, 1));
        assertEquals(new HashSet<>(Arrays.asList(11, 12)), db.getWidgetConfigsByType(1).keySet());

        db.deleteWidgetConfigs(new Integer[]{11}, 1);
        // 11 is deleted by id and 13 by type, leaving 12 alone.
        db.deleteWidgetConfigsByType(2);
        assertEquals(new HashSet<>(Arrays.asList(12)), db.getWidgetConfigsByType(1).keySet());
        assertEquals(new HashSet<>(Arrays.asList(12)), db.getWidgetConfigsByProfile(2).keySet());
    }

    @Test
    public void widgetsFollowProfileMovesAndLoseDeletedSelections() {
        insert(21, 1, 3, 7, false);
        insert(22, 1, 3, 8, true);
        insert(23, 1, 4, 7, true);

        // a new active trigger clears the free selections of the profile, pinned ones stay
        db.clearSelectedTrigger(3);
        HashMap<Integer, TriggerParams> configs = db.getWidgetConfigsByType(1);
        // In profile 3, widget 21 is cleared to -1 while pinned 22 keeps 8; 23 belongs to profile
        // 4 and keeps 7.
        assertEquals(-1, configs.get(21).selectedTriggerId);
        assertEquals(8, configs.get(22).selectedTriggerId);

        // deleting trigger 7 unpins and clears it everywhere
        db.unpinTrigger(7);
        configs = db.getWidgetConfigsByType(1);
        // 23 held 7 pinned and is now cleared and unpinned; 21 had already lost its selection
        // above.
        assertEquals(-1, configs.get(23).selectedTriggerId);
        assertFalse(configs.get(23).pinned);

        // the widgets of a deleted profile move to another one
        db.changeWidgetProfile(3, 1);
        // Both widgets of profile 3 now report profile 1, and none remain on 3.
        assertEquals(new HashSet<>(Arrays.asList(21, 22)), new HashSet<>(db.getWidgetIdsForProfile(1, 1)));
        assertTrue(db.getWidgetIdsForProfile(3, 1).isEmpty());
    }
}
