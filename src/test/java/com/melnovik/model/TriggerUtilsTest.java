/*
 * Walks every trigger type in TYPES and checks that TriggerUtils gives each one a name other than
 * the numbered fallback, a description other than its fallback, non-zero 36 and 18 icon resources,
 * and a colour equal to the centre pixel of its 36 icon. Collecting the names and colours in sets
 * then proves they are unique across the types. A few single lookups cover type 11's colour, the
 * fallback for type 12, the default trigger name and one permission label.
 */
package com.melnovik.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;

import com.melnovik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TriggerUtilsTest {

    /**
     * Types 9 and 12 are left out; 12 is used below as the case without resources.
     */
    private static final int[] TYPES = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 13};

    @Test
    public void everyTypeHasItsOwnNameDescriptionIconAndColour() {
        Context context = RuntimeEnvironment.getApplication();
        HashSet<String> names = new HashSet<>();
        HashSet<Integer> colours = new HashSet<>();
        for (int type : TYPES) {
            String name = TriggerUtils.getTriggerName(context, type);
            // A name of "Trigger 1" and so on would mean the type fell through to the numbered
            // fallback.
            assertNotEquals("Trigger " + type, name);
            names.add(name);
            assertNotEquals("Description " + type, TriggerUtils.getTriggerDescription(context, type));
            int icon36 = TriggerUtils.getIconRes36(type, context);
            int icon18 = TriggerUtils.getIconRes18(type, context);
            // A resource id of 0 means no icon was found for the type.
            assertTrue(icon36 != 0 && icon18 != 0);
            Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, icon36)).getBitmap();
            // the icon shows the type's colour
            assertEquals(TriggerUtils.getTriggerColor(context, type), bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
            colours.add(TriggerUtils.getTriggerColor(context, type));
        }
        // The sets drop duplicates, so a size equal to TYPES.length means no two types share a
        // name or a colour.
        assertEquals(TYPES.length, names.size());
        assertEquals(TYPES.length, colours.size());
        assertEquals(ContextCompat.getColor(context, R.color.caw_colorPrimary), TriggerUtils.getTriggerColor(context, 11));
        // types without resources fall back to numbered texts
        assertEquals("Trigger 12", TriggerUtils.getTriggerName(context, 12));
        // Type 4 gets the generic default name string, not its type name.
        assertEquals(context.getString(R.string.trigger_default_name), TriggerUtils.getDefaultTriggerName(context, 4));
        assertEquals("Phone state", TriggerUtils.getPermissionLabel(context, TriggerUtils.getSubtype(6)));
    }
}
