/*
 * Assorted helpers for triggers and the device. They cover the id scheme and JSON parsing that
 * turn a combined trigger's params into child TriggerRule objects, weekday names for time
 * triggers, the device config key and model name, and number parsing that falls back to a default
 * instead of throwing. getVirtualId and getParentId undo each other for any slot 0..9.
 * createVirtualTriggers relies on parseConfig to drop empty or malformed slots.
 */
package com.melnovik.util;

import android.content.Context;
import android.os.Build;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.melnovik.model.TriggerRule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class MiscUtils {

    /**
     * Child slots 1 and 2 of a combined trigger take the ids -(parentId * 10 + slot), e.g. -421
     * and -422 for trigger 42. They stay negative, below the list's placeholder rows -1..-3, and
     * fit an int for geofence request ids.
     */
    private static final int SLOTS = 10;

    public static long getVirtualId(long parentId, int slot) {
        return -(parentId * SLOTS + slot);
    }

    /**
     * The combined trigger that a child id of getVirtualId belongs to.
     */
    public static long getParentId(long virtualId) {
        // Integer division drops the slot digit, so -(-421) / 10 = 42.
        return -virtualId / SLOTS;
    }

    /**
     * A child condition {"t":type,"c":[params]} (as the trigger list writes it) as a pair of type
     * and params; null for an empty slot or text that is no such condition.
     */
    public static Pair<Integer, String[]> parseConfig(String config) {
        if (TextUtils.isEmpty(config)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(config);
            // Text that is not a JSON object, a missing "c" array or a missing "t" int all throw
            // JSONException, and each of these ends in null.
            JSONArray array = json.getJSONArray("c");
            String[] params = new String[array.length()];
            for (int i = 0; i < params.length; i++) {
                // JSON nulls stay null in params rather than turning into text.
                params[i] = array.isNull(i) ? null : array.getString(i);
            }
            return new Pair<>(json.getInt("t"), params);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The child triggers of a combined trigger, from its params 1 and 2, under their virtual ids.
     */
    public static Collection<TriggerRule> createVirtualTriggers(long parentId, String[] params) {
        ArrayList<TriggerRule> children = new ArrayList<>();
        if (params == null) {
            return children;
        }
        // Slot 0 is skipped, and a slot that parseConfig rejects yields no child, so the list can
        // hold fewer entries than slots.
        for (int slot = 1; slot < params.length; slot++) {
            Pair<Integer, String[]> child = parseConfig(params[slot]);
            if (child != null) {
                TriggerRule rule = new TriggerRule(getVirtualId(parentId, slot), child.first, child.second);
                rule.name = "";
                rule.apps = new String[0];
                children.add(rule);
            }
        }
        return children;
    }

    /**
     * Key of a line of the device config table: manufacturer, device and launcher.
     */
    public static String buildKey(String manufacturer, String device, String launcher) {
        return manufacturer + "/" + device + "/" + launcher;
    }

    /**
     * Device model as reported to the layout server (the manufacturer goes separately).
     */
    public static String getDeviceName(Context context) {
        return Build.MODEL;
    }

    /**
     * Short weekday name in the user's language; index 0 = Sunday .. 6 = Saturday, as the time
     * trigger's params are ordered.
     */
    public static String getDayName(Context context, int index) {
        DateFormatSymbols symbols = new DateFormatSymbols(context.getResources().getConfiguration().locale);
        // getShortWeekdays is indexed by the Calendar constants, with SUNDAY = 1 and index 0
        // empty, so index 0 maps to Sunday; an index above 6 runs past the array.
        return symbols.getShortWeekdays()[Calendar.SUNDAY + index];
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            // Integer.parseInt throws NumberFormatException for null and for surrounding spaces as
            // well, so both give the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float parseFloatOrDefault(String value, float defaultValue) {
        try {
            // Float.parseFloat throws NullPointerException for null, hence the second catch.
            // Unlike parseInt, it trims spaces and accepts forms like "1e3".
            return Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }
}
