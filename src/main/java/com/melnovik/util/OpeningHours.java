/*
 * Decides whether a time trigger is active, and when it next turns on or off, by expanding its
 * weekday params into absolute millisecond windows. Both public methods go through getWindows. It
 * walks calendar days in local time, turns each day's entry into a start/end pair via toMinutes
 * and at, then sorts and merges the pairs. The package-private overloads take now as an argument
 * instead of reading the clock.
 */
package com.melnovik.util;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The windows of a time trigger. Its params hold one entry per weekday, index 0 = Sunday ..
 * 6 = Saturday, each "HHMM-HHMM" (the end may be "2400") or "" for a day off. An end not after
 * its start runs into the next day, e.g. "2200-0600" on Monday lasts until Tuesday 06:00.
 * Windows that touch (Monday "1800-2400", Tuesday "0000-0800") count as one.
 */
public class OpeningHours {

    public static boolean isOpen(String[] params) {
        return isOpen(params, System.currentTimeMillis());
    }

    static boolean isOpen(String[] params, long now) {
        for (long[] window : getWindows(params, now)) {
            // Windows are half-open, so at the exact end time the trigger is already off.
            if (window[0] <= now && now < window[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Next activation (first) and next deactivation (second) time after now; each null when there
     * is none, e.g. both for a trigger with no day set.
     */
    public static Pair<Date, Date> getNextOpenAndClose(String[] params) {
        return getNextOpenAndClose(params, System.currentTimeMillis());
    }

    static Pair<Date, Date> getNextOpenAndClose(String[] params, long now) {
        Date start = null;
        Date end = null;
        for (long[] window : getWindows(params, now)) {
            // This must be strictly after now, so a window starting at this very millisecond
            // counts as open rather than as the next opening.
            if (start == null && window[0] > now) {
                start = new Date(window[0]);
            }
            // Merged windows are disjoint and sorted, so their ends rise too. Inside a window this
            // picks its end, otherwise the next window's end. For example, at Monday 12:00 with
            // "0900-1700" on Monday and Tuesday, it gives open Tuesday 09:00 and close Monday
            // 17:00.
            if (end == null && window[1] > now) {
                end = new Date(window[1]);
            }
        }
        return new Pair<>(start, end);
    }

    /**
     * The merged windows from yesterday until eight days from now, ordered by start.
     */
    private static ArrayList<long[]> getWindows(String[] params, long now) {
        ArrayList<long[]> windows = new ArrayList<>();
        if (params == null) {
            return windows;
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Starting one day back catches a window from yesterday that runs past midnight into now.
        // Ten days then reach past the coming week.
        day.add(Calendar.DAY_OF_YEAR, -1);
        for (int d = 0; d < 10; d++) {
            // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, giving 0..6 to match params. A
            // shorter params array just leaves the later days off.
            int index = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            if (index < params.length && params[index] != null && params[index].length() > 0) {
                try {
                    // A missing "-", a part shorter than four characters, or non-digits throw
                    // here, so a bad entry only drops that day.
                    String[] times = params[index].split("-");
                    int startMinutes = toMinutes(times[0]);
                    int endMinutes = toMinutes(times[1]);
                    long start = at(day, startMinutes, 0);
                    // An end not after its start lands on the next day. Equal times such as
                    // "0800-0800" make a full 24-hour window.
                    long end = at(day, endMinutes, endMinutes > startMinutes ? 0 : 1);
                    windows.add(new long[]{start, end});
                } catch (RuntimeException e) {
                    // not a "HHMM-HHMM" entry: no window that day
                }
            }
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        Collections.sort(windows, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                return a[0] < b[0] ? -1 : (a[0] == b[0] ? 0 : 1);
            }
        });
        ArrayList<long[]> merged = new ArrayList<>();
        for (long[] window : windows) {
            long[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // Touching windows merge as well, and max keeps the later end when one window lies
            // inside another. last is changed in place.
            if (last != null && window[0] <= last[1]) {
                last[1] = Math.max(last[1], window[1]);
            } else {
                merged.add(window);
            }
        }
        return merged;
    }

    private static int toMinutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2, 4));
    }

    /**
     * Time of the given minute of the day, days after the given day (local time, so "2400" is
     * the next midnight also across a change of daylight saving time).
     */
    private static long at(Calendar day, int minutes, int days) {
        Calendar time = (Calendar) day.clone();
        // minutes / 1440 carries "2400" (1440) into the following day at 00:00. Working on a clone
        // leaves the caller's day unchanged for the next window.
        time.add(Calendar.DAY_OF_YEAR, days + minutes / (24 * 60));
        time.set(Calendar.HOUR_OF_DAY, (minutes % (24 * 60)) / 60);
        time.set(Calendar.MINUTE, minutes % 60);
        return time.getTimeInMillis();
    }
}
