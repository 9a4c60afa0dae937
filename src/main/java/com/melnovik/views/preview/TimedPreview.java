/*
 * Summarises a timed trigger as a day line and a time line. Config entries 1 to 6, then 0, each
 * hold one day's range, and a day counts as set when its entry is non-empty. updateSchedule
 * collects the names of the set days and formats the range of the first one. It runs when the view
 * is built and on each refresh.
 */
package com.melnovik.views.preview;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.util.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class TimedPreview extends TriggerPreview {
    private final TextView daysView;
    private final TextView timeView;

    public TimedPreview(Context context, String[] configParams) {
        super(context, configParams);
        inflate(context, R.layout.triggerpreview_timed, this);
        daysView = (TextView) findViewById(R.id.tv_configured_days);
        timeView = (TextView) findViewById(R.id.tv_configured_time);
        updateSchedule();
    }

    private void updateSchedule() {
        // collect the configured days and the first time range found
        List<String> days = new ArrayList<String>();
        String time = null;

        // Index 7 wraps to 0, so entry 0's day is read last and ends the joined list.
        for (int i = 0; i < 7; i++) {
            int index = 1 + i;
            if (index == 7) index = 0;
            String value = null;
            // With a config shorter than seven entries, the missing days count as unset.
            if (index < configParams.length)
                value = configParams[index];
            if (value != null && value.length() > 0) {
                days.add(MiscUtils.getDayName(getContext(), index));
                if (time == null) {
                    // The marker stays unless the range is two HHMM halves joined by a dash;
                    // 0830-1715 shows as 08:30 - 17:15.
                    time = "!Invalid Entry!";
                    try {
                        String[] hourMinuteString = value.split("-");
                        String start = hourMinuteString[0].substring(0, 2) + ":" + hourMinuteString[0].substring(2, 4);
                        String end = hourMinuteString[1].substring(0, 2) + ":" + hourMinuteString[1].substring(2, 4);
                        time = start + " - " + end;
                    } catch (Exception ex) {

                    }
                }
            }
        }

        // check for many days
        String daysString = null;
        // The every-day and week-day labels are upper-cased here, unlike in the combined preview's
        // summary.
        if (days.size() == 7) {
            daysString = getContext().getString(R.string.trigger_timed_trigger_every_day).toUpperCase();
        } else if (days.size() == 5) {
            // check for week days
            if (days.contains(MiscUtils.getDayName(getContext(), 1))
                    && days.contains(MiscUtils.getDayName(getContext(), 2))
                    && days.contains(MiscUtils.getDayName(getContext(), 3))
                    && days.contains(MiscUtils.getDayName(getContext(), 4))
                    && days.contains(MiscUtils.getDayName(getContext(), 5))) {
                daysString = getContext().getString(R.string.trigger_timed_trigger_week_day).toUpperCase();
            }
        }

        if (daysString == null) daysString = TextUtils.join(", ", days);
        daysView.setText(daysString);
        timeView.setText(time);
    }

    @Override
    protected void refresh() {
        updateSchedule();
    }
}
