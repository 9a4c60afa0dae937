/*
 * Checks MiscUtils' virtual ids for a combined trigger's children, and the parsing of the child
 * JSON the trigger list stores, into type and params.
 */
package com.melnovik.util;

import android.support.v4.util.Pair;

import com.melnovik.model.TriggerRule;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilsTest {

    @Test
    public void virtualIdsOfChildrenLeadBackToTheirParent() {
        // Parents from 1 up to 99999, each with child slots 1 and 2.
        for (long parent : new long[]{1, 2, 42, 99999}) {
            long first = MiscUtils.getVirtualId(parent, 1);
            long second = MiscUtils.getVirtualId(parent, 2);
            assertTrue(first != second);
            for (long id : new long[]{first, second}) {
                // negative, clear of the list's placeholder rows -1..-3, and an int for geofences
                assertTrue(id < -3);
                // Parsing the id's text through Integer.valueOf throws when it lies outside the
                // int range, so this asserts it fits.
                assertEquals(id, (long) Integer.valueOf(String.valueOf(id)));
                assertEquals(parent, MiscUtils.getParentId(id));
            }
        }
        // no child id of one trigger is a child id of another
        assertTrue(MiscUtils.getVirtualId(1, 2) != MiscUtils.getVirtualId(2, 1));
    }

    @Test
    public void childConditionAsTheTriggerListWritesItParsesToTypeAndParams() throws Exception {
        // the form TriggerListFragment.saveTriggerConfig stores in params[1] and [2]
        String child = "{\"t\":" + 7 + ",\"c\":" + new JSONArray(new String[]{"0800-1700", "", "2200-0600"}) + "}";
        Pair<Integer, String[]> parsed = MiscUtils.parseConfig(child);
        assertEquals(7, (int) parsed.first);
        assertArrayEquals(new String[]{"0800-1700", "", "2200-0600"}, parsed.second);

        // Empty and null configs give null rather than a pair.
        assertNull(MiscUtils.parseConfig(""));
        assertNull(MiscUtils.parseConfig(null));

        // a combined trigger's params: mode, then the two children; an empty slot gives no child
        String wifi = "{\"t\":4,\"c\":[\"12\",\"home\"]}";
        // Params[0] is the operator, [1] and [2] the children; the empty third slot yields no
        // child, so the one child gets slot 1's virtual id under parent 42.
        ArrayList<TriggerRule> children = new ArrayList<>(MiscUtils.createVirtualTriggers(42, new String[]{"0", wifi, ""}));
        assertEquals(1, children.size());
        assertEquals(MiscUtils.getVirtualId(42, 1), children.get(0).id);
        assertEquals(4, children.get(0).type);
        assertArrayEquals(new String[]{"12", "home"}, children.get(0).params);
    }
}
