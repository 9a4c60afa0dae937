/*
 * Edits a weekly schedule of active days that share one start and end time, and encodes it as
 * seven strings, one per day index, each either "HHMM-HHMM" or empty. Each day view carries its
 * index into dayFlags as a tag. A click flips that flag, recolors the view and, through
 * updateDayState, reports whether any day is active. Start and end come from a TimePickerDialog
 * whose callback writes to the field chosen by timePickTarget. An end of 24:00 means midnight at
 * the end of the day; the picker is given 0:00 instead, and onTimeSet turns 0:00 back into 24:00.
 */
package com.melnovik.views.config;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.base.BaseActivity;
import com.melnovik.dialog.TimePickerDialog;

/**
 * The view for configuring timed triggers in which one can specify the day as well as a time interval
 */
public class TimedConfigView extends TriggerConfigView implements View.OnClickListener,
        TimePickerDialog.TimePickerCallbacks {

    private final LinearLayout firstDayRow;

    private final LinearLayout secondDayRow;

    /**
     * One flag per day index 0..6; index i matches entry i of the array built by getTriggerConfig.
     */
    private final boolean[] dayFlags = new boolean[7];

    private final TextView startTimeView;

    private final TextView endTimeView;

    /**
     * 0 while the start time is being picked and 1 for the end time. onTimeSet treats any non-zero
     * value, including the initial -1, as the end.
     */
    private int timePickTarget = -1;

    private int startHour = 0;

    private int startMinute = 0;

    /**
     * The defaults cover the whole day, 00:00 to 24:00, which passes the start-before-end check (0
     * < 2400).
     */
    private int endHour = 24;

    private int endMinute = 0;

    private final int colorOn;

    private final int colorOff;

    /**
     * Create a new clock config view
     *
     * @param context The context to inflate views from
     * @param savedConfig The config to restore, or null for default values
     * @param savedExtras Additional information like an instance state
     * @param isCreateTriggerDialog True if this view is currently created in a create trigger dialog
     */
    @SuppressWarnings("boxing")
    public TimedConfigView(Context context, String[] savedConfig, SelectionListener parent, Bundle savedExtras,
            boolean isCreateTriggerDialog) {
        // Inflate settings for this trigger
        super(context, savedConfig, parent);
        inflater.inflate(R.layout.triggerconfig_timed, this);

        // Fetch views and set filter values
        firstDayRow = (LinearLayout) findViewById(R.id.ll_first_day_row);
        secondDayRow = (LinearLayout) findViewById(R.id.ll_second_day_row);

        startTimeView = (TextView) findViewById(R.id.tv_start_time);
        endTimeView = (TextView) findViewById(R.id.tv_end_time);

        colorOn = ContextCompat.getColor(context, R.color.white);
        colorOff = ContextCompat.getColor(context, R.color.caw_colorAccent);

        // Restore previous state
        int idx = 1;
        boolean defaultStartEndLoaded = false;

        // Saved extras take precedence over the config for the times. Both use "HHMM-HHMM", so
        // "0830-1700" gives 08:30 to 17:00. The fixed substring offsets need exactly four digits
        // on each side.
        if (savedExtras != null) {
            String[] times = savedExtras.getString("times").split("-");
            startHour = Integer.valueOf(times[0].substring(0, 2));
            startMinute = Integer.valueOf(times[0].substring(2, 4));
            endHour = Integer.valueOf(times[1].substring(0, 2));
            endMinute = Integer.valueOf(times[1].substring(2, 4));
            defaultStartEndLoaded = true;
        }

        if (savedConfig != null) {
            for (int i = 0; i < savedConfig.length; ++i) {
                String config = savedConfig[i];
                if (config != null && config.trim().length() > 0) {
                    // Enable day
                    dayFlags[i] = true;
                    // All days share one range, so only the first non-empty entry is parsed; later
                    // days are only marked active.
                    if (!defaultStartEndLoaded) {
                        String[] times = config.split("-");
                        startHour = Integer.valueOf(times[0].substring(0, 2));
                        startMinute = Integer.valueOf(times[0].substring(2, 4));
                        endHour = Integer.valueOf(times[1].substring(0, 2));
                        endMinute = Integer.valueOf(times[1].substring(2, 4));
                        defaultStartEndLoaded = true;
                    }
                }
            }
            updateDayState();
        }

        // Initialize views
        for (int i = 0; i < firstDayRow.getChildCount(); ++i) {
            FrameLayout day = (FrameLayout) firstDayRow.getChildAt(i);

            day.setOnClickListener(this);
            day.setActivated(dayFlags[idx]);
            ((TextView) day.getChildAt(0)).setTextColor(dayFlags[idx] ? colorOn : colorOff);
            // The tag is the dayFlags index that onClick reads back. Numbering starts at 1 in the
            // first row and continues into the second row.
            day.setTag(idx++);
        }

        for (int i = 0; i < 2; ++i) {
            FrameLayout day = (FrameLayout) secondDayRow.getChildAt(i);

            // Once the index passes 6 it wraps to 0, so day index 0 is given to a view in the
            // second row.
            if (idx > 6) { // wrap around to the first day index
                idx = 0;
            }

            if (idx > 6) { // skip indices beyond the week
                continue;
            }

            day.setOnClickListener(this);
            day.setActivated(dayFlags[idx]);
            ((TextView) day.getChildAt(0)).setTextColor(dayFlags[idx] ? colorOn : colorOff);
            day.setTag(idx++);
        }

        // With ":" both parts are padded, so hour 9 and minute 5 show as "09:05".
        startTimeView.setText(formatTime(startHour, startMinute, ":"));
        endTimeView.setText(formatTime(endHour, endMinute, ":"));

        findViewById(R.id.ll_start_time).setOnClickListener(this);
        findViewById(R.id.ll_end_time).setOnClickListener(this);
        findViewById(R.id.tv_all_day_all_night).setOnClickListener(this);
    }

    @Override
    public Bundle getInstanceState() {
        Bundle bundle = new Bundle();
        // Same compact form the constructor parses from savedExtras, for example "0000-2400" for
        // the defaults, so a rebuild keeps the times even when no day is active.
        bundle.putString("times", formatTime(startHour, startMinute, "") + "-" + formatTime(endHour, endMinute, ""));
        return bundle;
    }

    @Override
    public String[] getTriggerConfig() {
        String[] dayTimeArray = new String[7];
        // Every active day gets the same range string. Inactive days get "" rather than null, and
        // the constructor skips those as empty on restore.
        String timeString = formatTime(startHour, startMinute, "") + "-" + formatTime(endHour, endMinute, "");
        for (int i = 0; i < dayFlags.length; i++) {
            if (dayFlags[i]) {
                dayTimeArray[i] = timeString;
            } else {
                dayTimeArray[i] = "";
            }
        }
        return dayTimeArray;
    }

    @Override
    public String getTriggerName() {
        return "Timed";
    }

    @Override
    public int getHelpText() {
        boolean anyDaySet = false;
        for (boolean flag : dayFlags) {
            if (flag) {
                anyDaySet = true;
                break;
            }
        }

        // Returns a hint resource while the config is incomplete, and -1 once a day is set and
        // start comes before end. Times compare as HHMM integers, so 22:00 to 06:00 gives 2200 <
        // 600, which is false, and an overnight range is rejected.
        if (!anyDaySet) {
            return R.string.help_select_day;
        } else {

            // Check times
            boolean validTimes = ((startHour * 100 + startMinute) < (endHour * 100 + endMinute));
            if (!validTimes) {
                return R.string.help_start_time_before_end_time;
            } else {
                return -1;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_start_time:
            showTimePicker(0);
            break;
        case R.id.ll_end_time:
            showTimePicker(1);
            break;
        case R.id.tv_all_day_all_night:
            toggleAllDays();
            break;
        default:
            // Toggle day activation
            boolean activated = !v.isActivated();
            // Any click that is not from one of the three known ids is treated as a day view. Its
            // activation is flipped and mirrored into dayFlags at the index stored in its tag.
            v.setActivated(activated);
            ((TextView) ((FrameLayout) v).getChildAt(0)).setTextColor(activated ? colorOn : colorOff);
            dayFlags[(int) v.getTag()] = activated;
            updateDayState();
            break;
        }
    }

    private void toggleAllDays() {
        // On if any day is off
        boolean activated = !allDaysSelected();
        // All days go on unless all are already on, in which case all go off. Flags are filled
        // from index 0 in view order across both rows, skipping the last child of the second row.
        int idx = 0;
        for (int i = 0; i < firstDayRow.getChildCount(); ++i) {
            FrameLayout day = (FrameLayout) firstDayRow.getChildAt(i);
            day.setActivated(activated);
            ((TextView) day.getChildAt(0)).setTextColor(activated ? colorOn : colorOff);
            dayFlags[idx++] = activated;
        }

        for (int i = 0; i < (secondDayRow.getChildCount() - 1); ++i) {
            FrameLayout day = (FrameLayout) secondDayRow.getChildAt(i);
            day.setActivated(activated);
            ((TextView) day.getChildAt(0)).setTextColor(activated ? colorOn : colorOff);
            dayFlags[idx++] = activated;
        }
        updateDayState();
    }

    private void updateDayState() {
        boolean anyDaySet = false;
        for (boolean flag : dayFlags) {
            if (flag) {
                anyDaySet = true;
                break;
            }
        }
        updateSelection(anyDaySet);
    }

    private boolean allDaysSelected() {
        for (int i = 0; i < firstDayRow.getChildCount(); ++i) {
            if (!firstDayRow.getChildAt(i).isActivated()) {
                return false;
            }
        }
        // Checks the views' activation rather than dayFlags, over the same views toggleAllDays
        // changes.
        for (int i = 0; i < (secondDayRow.getChildCount() - 1); ++i) {
            if (!secondDayRow.getChildAt(i).isActivated()) {
                return false;
            }
        }
        return true;
    }

    private void showTimePicker(int target) {
        // An end hour of 24 is handed to the picker as 0, the reverse of the conversion in
        // onTimeSet; only the end can hold 24.
        timePickTarget = target;
        // Only current end rolls over 24
        int hourOfDay = timePickTarget == 0 ? startHour : (endHour == 24 ? 0 : endHour);
        int minute = timePickTarget == 0 ? startMinute : endMinute;
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(target, hourOfDay, minute);
        timePickerDialog.setCallbacks(this);
        timePickerDialog.show(((BaseActivity) getContext()).getSupportFragmentManager(), "timepicker");
    }

    /**
     * Pads hours and minutes below 10 with a zero. With "" as separator, (8, 30) gives "0830", the
     * form the constructor reads back at fixed offsets.
     */
    private String formatTime(int hours, int minutes, String separator) {
        String time = "";
        time += hours < 10 ? "0" : "";
        time += hours;
        time += separator;
        time += minutes < 10 ? "0" : "";
        time += minutes;
        return time;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute) {
        if (timePickTarget == 0) {
            startHour = hourOfDay;
            startMinute = minute;
            startTimeView.setText(formatTime(hourOfDay, minute, ":"));
        } else {
            // convert picker time 0:00 to 24:00 for the end time
            if (hourOfDay == 0 && minute == 0) {
                // Storing a midnight end as 24:00 keeps it above any start: 22:00 to 0:00 compares
                // as 2200 < 2400 and passes.
                hourOfDay = 24;
            }
            endHour = hourOfDay;
            endMinute = minute;
            endTimeView.setText(formatTime(hourOfDay, minute, ":"));
        }
        // Re-reports the selection after each time change; whether the times are valid is only
        // surfaced through getHelpText.
        updateDayState();
    }
}
