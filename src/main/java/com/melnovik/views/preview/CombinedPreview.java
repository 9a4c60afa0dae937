/*
 * Shows a trigger made of two sub-triggers joined by a constraint. Config element 0 holds the
 * constraint id. Elements 1 and 2 each hold a sub-trigger config, which MiscUtils.parseConfig
 * turns into a type and its own parameters. Each sub-trigger gets its type's icon and a one-line
 * text from describeTrigger, and refresh repeats this binding after setParams.
 */
package com.melnovik.views.preview;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.model.CombinedTriggerConstraints;
import com.melnovik.model.TriggerUtils;
import com.melnovik.util.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class CombinedPreview extends TriggerPreview {
    private final ImageView icon1View;
    private final TextView text1View;
    private final ImageView icon2View;
    private final TextView text2View;
    private final TextView constraintView;

    public CombinedPreview(Context context, String[] configParams) {
        super(context, configParams);
        inflate(context, R.layout.triggerpreview_combined, this);

        icon1View = (ImageView) findViewById(R.id.iv_subtrigger_1);
        text1View = (TextView) findViewById(R.id.tv_subtrigger_1);
        icon2View = (ImageView) findViewById(R.id.iv_subtrigger_2);
        text2View = (TextView) findViewById(R.id.tv_subtrigger_2);
        constraintView = (TextView) findViewById(R.id.tv_combined_trigger_constraint);

        bindTriggers(configParams);
    }

    @Override
    protected void refresh() {
        bindTriggers(configParams);
    }

    private void bindTriggers(String[] configParams) {
        // A null or empty config binds nothing and leaves the views as inflated.
        if (configParams == null || configParams.length == 0) return;

        // An empty constraint entry keeps the previous constraint text; a non-numeric one makes
        // parseInt throw.
        if (configParams.length > 0 && !TextUtils.isEmpty(configParams[0])) {
            int constraintId = Integer.parseInt(configParams[0]);
            constraintView.setText(CombinedTriggerConstraints.getCombinedConstraint(getContext(), constraintId));
        }

        Pair<Integer, String[]> subtrigger = MiscUtils.parseConfig(configParams[1]);
        // A config that parses to null leaves that row's icon and text unchanged.
        if (subtrigger != null) {
            icon1View.setImageResource(TriggerUtils.getIconRes36(subtrigger.first, getContext()));
            text1View.setText(describeTrigger(subtrigger.first, subtrigger.second));
        }
        subtrigger = MiscUtils.parseConfig(configParams[2]);
        if (subtrigger != null) {
            icon2View.setImageResource(TriggerUtils.getIconRes36(subtrigger.first, getContext()));
            text2View.setText(describeTrigger(subtrigger.first, subtrigger.second));
        }
    }

    /**
     * Picks the text by trigger type. The listed types return one fixed config element, type 7
     * builds a schedule summary, type 8 shows the intent extra, and any other type shows its
     * display name.
     */
    public String describeTrigger(int type, String[] config) {
        switch (type) {
            case 3:
                return config[1];
            case 4:
                return config[1];
            case 5:
                return config[3];
            // Builds the same summary as TimedPreview, but without upper-casing, and returns the
            // time followed by the days in parentheses, e.g. 08:30 - 17:15 (Mon, Tue). Entries 1
            // to 6 are read first and entry 0 last.
            case 7: {
                // collect the configured days and the first time range found
                List<String> days = new ArrayList<String>();
                String time = null;

                for (int i = 0; i < 7; i++) {
                    int index = 1 + i;
                    if (index == 7) index = 0;
                    String value = null;
                    if (index < config.length) value = config[index];
                    if (value != null && value.length() > 0) {
                        days.add(MiscUtils.getDayName(getContext(), index));
                        // Only the first filled day's range is parsed. For example, 0830-1715
                        // becomes 08:30 - 17:15, while 830-1715 throws in substring and keeps the
                        // marker text. Later days add only their names.
                        if (time == null) {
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
                // Seven days get the every-day label, and exactly entries 1 to 5 get the week-day
                // label. Any other set is listed by name.
                if (days.size() == 7) {
                    daysString = getContext().getString(R.string.trigger_timed_trigger_every_day);
                } else if (days.size() == 5) {
                    // check for week days
                    if (days.contains(MiscUtils.getDayName(getContext(), 1))
                            && days.contains(MiscUtils.getDayName(getContext(), 2))
                            && days.contains(MiscUtils.getDayName(getContext(), 3))
                            && days.contains(MiscUtils.getDayName(getContext(), 4))
                            && days.contains(MiscUtils.getDayName(getContext(), 5))) {
                        daysString = getContext().getString(R.string.trigger_timed_trigger_week_day);
                    }
                }

                if (daysString == null) daysString = TextUtils.join(", ", days);
                return time + " (" + daysString + ")";
            }
            case 8:
                // Uses the same t: prefix that IntentPreview shows for this extra.
                return "Intent Extra: 't:" + config[0] + "'";
            case 10:
                return config[1];
            default:
                return TriggerUtils.getTriggerName(getContext(), type);
        }
    }
}
