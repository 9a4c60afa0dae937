/*
 * Checks OpeningHours.isOpen and getNextOpenAndClose on week arrays of per-day windows, with
 * instants built by at. Windows may end after midnight or run to 2400 and join the next day's
 * window. getNextOpenAndClose returns the next opening and the next closing as a pair of Dates.
 */
package com.melnovik.util;

import android.support.v4.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Params as TimedConfigView writes them: index 0 = Sunday .. 6 = Saturday, "HHMM-HHMM" or "".
 */
@RunWith(RobolectricTestRunner.class)
public class OpeningHoursTest {

    // Monday 2024-01-15 .. Sunday 2024-01-21, local time
    private static long at(int dayOfMonth, int hour, int minute) {
        // clear drops every field of the current time, seconds and milliseconds included, so only
        // the given fields are set and instants compare exactly.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.JANUARY, dayOfMonth, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void windowAcrossMidnightLastsIntoTheNextDay() {
        // Monday only, 22:00 until 06:00
        String[] monday = {"", "2200-0600", "", "", "", "", ""};
        // Closed a minute before the window, open at 23:00, still open at 05:59 on Tuesday and
        // closed at 06:00.
        assertFalse(OpeningHours.isOpen(monday, at(15, 21, 59)));
        assertTrue(OpeningHours.isOpen(monday, at(15, 23, 0)));
        assertTrue(OpeningHours.isOpen(monday, at(16, 5, 59)));
        assertFalse(OpeningHours.isOpen(monday, at(16, 6, 0)));

        // open on Tuesday 01:00: deactivate at 06:00, activate again next Monday 22:00
        Pair<Date, Date> next = OpeningHours.getNextOpenAndClose(monday, at(16, 1, 0));
        // The next opening is the following Monday 22:00, at(22, 22, 0), while the close is the
        // end of the window already running.
        assertEquals(at(22, 22, 0), next.first.getTime());
        assertEquals(at(16, 6, 0), next.second.getTime());
    }

    @Test
    public void windowsAcrossDaysFollowTheWeekdays() {
        // Saturday until midnight and Sunday from midnight make one window; weekdays 08:00-17:00
        String[] week = {"0000-1200", "0800-1700", "0800-1700", "0800-1700", "0800-1700", "0800-1700", "2000-2400"};

        // Friday evening: next on Saturday 20:00, off only at Sunday 12:00
        Pair<Date, Date> next = OpeningHours.getNextOpenAndClose(week, at(19, 18, 0));
        // Friday's 17:00 close has passed, so it is not open; the next window starts Saturday
        // 20:00 and, joined with Sunday from 0000, closes Sunday 12:00 rather than at 24:00.
        assertFalse(OpeningHours.isOpen(week, at(19, 18, 0)));
        assertEquals(at(20, 20, 0), next.first.getTime());
        assertEquals(at(21, 12, 0), next.second.getTime());

        // Sunday midnight lies inside the joined window.
        assertTrue(OpeningHours.isOpen(week, at(21, 0, 0)));
        // Sunday afternoon: next on Monday 08:00 until 17:00
        next = OpeningHours.getNextOpenAndClose(week, at(21, 13, 0));
        assertEquals(at(22, 8, 0), next.first.getTime());
        assertEquals(at(22, 17, 0), next.second.getTime());

        // no day set: nothing to schedule
        next = OpeningHours.getNextOpenAndClose(new String[]{"", "", "", "", "", "", ""}, at(19, 18, 0));
        // An empty week gives a pair of nulls, not a null pair.
        assertNull(next.first);
        assertNull(next.second);
    }
}
