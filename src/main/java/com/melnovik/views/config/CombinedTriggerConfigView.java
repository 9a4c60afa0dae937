/*
 * Builds a combined trigger: the user picks one of three operator modes and fills two sub-trigger
 * slots, each kept as a JSON string in combinedConfig. Tapping a slot records its number in
 * subTriggerSlot and opens a type dialog; onIndexSelected treats its index as a trigger type and
 * calls onTriggerSelected. That either requests a missing permission, opens a config dialog with
 * this view as callbacks, or stores the type with an empty config at once. Every store is followed
 * by bindConfig, which parses both slots back, redraws them and reports the whole config valid
 * only when both slot strings are non-empty. subTriggerSlot must stay the same between the tap and
 * the callbacks, because each callback writes to the slot it names.
 */
package com.melnovik.views.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.base.BaseActivity;
import com.melnovik.dialog.ExcludedTriggerDialog;
import com.melnovik.dialog.TriggerConfigDialog;
import com.melnovik.dialog.TypeSelectDialog;
import com.melnovik.model.CombinedTriggerConstraints;
import com.melnovik.model.LabeledItem;
import com.melnovik.model.TriggerUtils;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.util.IconPack;
import com.melnovik.util.MiscUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Edits a trigger made of two sub-triggers joined by one of three operator modes. combinedConfig
 * holds [0] the mode as a decimal string and [1], [2] the sub-triggers as {"t":type,"c":[config
 * strings]}.
 */
public class CombinedTriggerConfigView extends TriggerConfigView implements View.OnClickListener, TriggerConfigDialog.TriggerConfigCallbacks, TypeSelectDialog.TypeSelectCallbacks, ExcludedTriggerDialog.ExcludedTriggerCallbacks {
    /**
     * Text colors for the chosen and unchosen operator labels, set in setConstraintOperator.
     */
    private final int activeColor;
    private final int inactiveColor;
    /**
     * The slot that pending dialog callbacks write to: 0 for the first sub-trigger, any other
     * value for the second.
     */
    private int subTriggerSlot = 0;
    /**
     * When a non-empty config is passed in, that same array replaces this default and is written
     * to directly. getTriggerConfig returns it as is.
     */
    private String[] combinedConfig = {"", "", ""};
    /**
     * Passed to the config dialog after being sorted.
     */
    private ArrayList<LabeledItem> subTriggers = new ArrayList<>();
    /**
     * Filled on the first pick and reused on later picks.
     */
    private ArrayList<Integer> excludedTypes = new ArrayList<>();
    private ImageView subtrigger1Icon, subtrigger2Icon;
    private TextView subtrigger1Title, subtrigger2Title,
            subtrigger1Text, subtrigger2Text,
            subtrigger1EmptyText, subtrigger2EmptyText,
            operatorLabel0, operatorLabel1, operatorLabel2;

    public CombinedTriggerConfigView(final Context context, final String[] configValues, final SelectionListener listener, final Bundle instanceState, final boolean createMode, final ArrayList<LabeledItem> subTriggers) {
        super(context, configValues, listener);

        // Items are copied into this view's own list, so sorting it later leaves the order of the
        // caller's list unchanged.
        this.subTriggers.addAll(subTriggers);

        inflater.inflate(R.layout.triggerconfig_combined, this);

        subtrigger1Icon = (ImageView) findViewById(R.id.iv_subtrigger_1_icon);
        subtrigger1Title = (TextView) findViewById(R.id.tv_subtrigger_1_title);
        subtrigger1Text = (TextView) findViewById(R.id.tv_subtrigger_1_text);
        subtrigger1EmptyText = (TextView) findViewById(R.id.tv_subtrigger_1_emptytext);

        subtrigger2Icon = (ImageView) findViewById(R.id.iv_subtrigger_2_icon);
        subtrigger2Title = (TextView) findViewById(R.id.tv_subtrigger_2_title);
        subtrigger2Text = (TextView) findViewById(R.id.tv_subtrigger_2_text);
        subtrigger2EmptyText = (TextView) findViewById(R.id.tv_subtrigger_2_emptytext);

        operatorLabel0 = (TextView) findViewById(R.id.tv_combined_trigger_operator_0);
        operatorLabel1 = (TextView) findViewById(R.id.tv_combined_trigger_operator_1);
        operatorLabel2 = (TextView) findViewById(R.id.tv_combined_trigger_operator_2);

        activeColor = ContextCompat.getColor(context, R.color.white);
        inactiveColor = ContextCompat.getColor(context, R.color.caw_colorAccent);

        // A passed config must have at least three entries if it is non-empty, because bindConfig
        // reads [1] and [2]. A new trigger, or one with an empty config, starts in MODE_FIRST.
        if (configValues != null && configValues.length > 0) {
            this.combinedConfig = configValues;
            bindConfig();
        } else {
            setConstraintOperator(CombinedTriggerConstraints.MODE_FIRST);
        }

        findViewById(R.id.fl_subtrigger_1).setOnClickListener(this);
        findViewById(R.id.fl_subtrigger_2).setOnClickListener(this);

        findViewById(R.id.fl_combined_trigger_operator_0).setOnClickListener(this);
        findViewById(R.id.fl_combined_trigger_operator_1).setOnClickListener(this);
        findViewById(R.id.fl_combined_trigger_operator_2).setOnClickListener(this);
    }

    private void updateLayout() {
    }

    private void pickSubTrigger(final int index) {
        subTriggerSlot = index;

        // Trigger types that are not offered as sub-triggers
        if (excludedTypes.size() == 0) {
            excludedTypes.add(13);
            // The preference is read only on the first pick, because later calls find the list
            // non-empty and skip this block.
            if (!PreferencesStore.getInstance(getContext()).isTaskerTriggerEnabled()) {
                excludedTypes.add(8);
            }
        }

        // -1L is passed as the id because the sub-trigger is not saved on its own.
        final ExcludedTriggerDialog dialog = ExcludedTriggerDialog.newInstance(-1L, excludedTypes);
        dialog.setCallbacks(this);
        dialog.show(((BaseActivity) getContext()).getSupportFragmentManager(), "select_trigger_type");
    }

    private void bindConfig() {
        // combinedConfig[0] must be empty or a decimal integer, because parseInt throws on
        // anything else. An empty operator leaves the labels as they are.
        if (combinedConfig == null || combinedConfig.length == 0) {
            return;
        }

        if (!TextUtils.isEmpty(combinedConfig[0])) {
            setConstraintOperator(Integer.parseInt(combinedConfig[0]));
        }

        // parseConfig gives the type and config strings, or null, in which case the slot's empty
        // text is shown.
        final Pair<Integer, String[]> subTrigger1 = MiscUtils.parseConfig(combinedConfig[1]);

        if (subTrigger1 != null) {
            subtrigger1Icon.setImageResource(TriggerUtils.getIconRes36(subTrigger1.first, getContext()));
            subtrigger1Title.setText(TriggerUtils.getTriggerName(getContext(), subTrigger1.first));
            subtrigger1Text.setText(describeTrigger(subTrigger1.first, subTrigger1.second));
            subtrigger1EmptyText.setVisibility(GONE);
        } else {
            subtrigger1EmptyText.setVisibility(VISIBLE);
        }

        final Pair<Integer, String[]> subTrigger2 = MiscUtils.parseConfig(combinedConfig[2]);

        if (subTrigger2 != null) {
            subtrigger2Icon.setImageResource(TriggerUtils.getIconRes36(subTrigger2.first, getContext()));
            subtrigger2Title.setText(TriggerUtils.getTriggerName(getContext(), subTrigger2.first));
            subtrigger2Text.setText(describeTrigger(subTrigger2.first, subTrigger2.second));
            subtrigger2EmptyText.setVisibility(GONE);
        } else {
            subtrigger2EmptyText.setVisibility(VISIBLE);
        }

        // Validity depends only on both slot strings being non-empty, not on whether they parsed.
        if (!TextUtils.isEmpty(combinedConfig[1]) && !TextUtils.isEmpty(combinedConfig[2])) {
            updateSelection(true);
        } else {
            updateSelection(false);
        }

        updateLayout();
    }

    /**
     * Reads fixed positions, so config must be long enough for its type: index 1 for types 3, 4
     * and 10, index 3 for type 5, and index 0 for type 8. Other types use the generic description.
     */
    private String describeTrigger(final int type, final String[] config) {
        switch (type) {
            case 3:
            case 4:
                return config[1];
            case 5:
                return config[3];
            case 8:
                return "Intent Extra: 't:" + config[0] + "'";
            case 7:
                final ArrayList<String> days = new ArrayList<>();
                String timeframe = null;

                // Days are visited as indexes 1 to 6 and then 0, and config[weekDay] is read for
                // each. A day counts only if that index exists and its value is non-empty.
                for (int weekday = 0; weekday < 7; weekday++) {
                    int weekDay = weekday + 1;

                    if (weekDay == 7) {
                        weekDay = 0;
                    }

                    if (weekDay < config.length) {
                        final String timeValues = config[weekDay];

                        if (timeValues != null && timeValues.length() > 0) {
                            days.add(MiscUtils.getDayName(getContext(), weekDay));

                            // Only the first counted day sets the time range. Example: "0830-1715"
                            // becomes "08:30 - 17:15", and a value that cannot be split this way
                            // keeps the placeholder.
                            if (timeframe == null) {
                                timeframe = "!Invalid Entry!";

                                try {
                                    final String[] parts = timeValues.split("-");
                                    timeframe = parts[0].substring(0, 2) + ":" + parts[0].substring(2, 4) +
                                            " - " +
                                            parts[1].substring(0, 2) + ":" + parts[1].substring(2, 4);

                                } catch (final Exception e) {
                                }
                            }
                        }
                    }
                }

                String repetition = null;

                // Seven counted days give the every-day text, and exactly five that cover indexes
                // 1 to 5 give the weekday text. Any other set lists the day names joined by ", ".
                if (days.size() == 7) {
                    repetition = getContext().getString(R.string.trigger_timed_trigger_every_day);
                } else if (days.size() == 5 &&
                        days.contains(MiscUtils.getDayName(getContext(), 1)) &&
                        days.contains(MiscUtils.getDayName(getContext(), 2)) &&
                        days.contains(MiscUtils.getDayName(getContext(), 3)) &&
                        days.contains(MiscUtils.getDayName(getContext(), 4)) &&
                        days.contains(MiscUtils.getDayName(getContext(), 5))) {
                    repetition = getContext().getString(R.string.trigger_timed_trigger_week_day);
                }

                return timeframe + " (" + (repetition != null ? repetition : TextUtils.join(", ", days)) + ")";
            case 10:
                return config[1];
            default:
                return TriggerUtils.getTriggerDescription(getContext(), type);
        }
    }

    /**
     * Slot 0 writes combinedConfig[1] and any other value writes [2]. Type 3 with {"a","b"} becomes
     * {"t":3,"c":["a","b"]}. On a JSONException the slot keeps its old value.
     */
    private void storeSubConfig(int index, int type, final String[] config) {
        if (index == 0) {
            try {
                final JSONArray jsonConfig = new JSONArray(config);
                combinedConfig[1] = "{\"t\":" + type + ",\"c\":" + jsonConfig.toString() + "}";
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Storing the second slot fills an empty operator with "0", so the operator slot is
            // not left empty.
            if (TextUtils.isEmpty(combinedConfig[0])) {
                combinedConfig[0] = String.valueOf(0);
            }

            try {
                final JSONArray jsonConfig = new JSONArray(config);
                combinedConfig[2] = "{\"t\":" + type + ",\"c\":" + jsonConfig.toString() + "}";
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getHelpText() {
        return -1;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.fl_subtrigger_1:
                pickSubTrigger(0);
                break;
            case R.id.fl_subtrigger_2:
                pickSubTrigger(1);
                break;
            case R.id.fl_combined_trigger_operator_0:
                setConstraintOperator(CombinedTriggerConstraints.MODE_FIRST);
                break;
            case R.id.fl_combined_trigger_operator_1:
                setConstraintOperator(CombinedTriggerConstraints.MODE_SECOND);
                break;
            case R.id.fl_combined_trigger_operator_2:
                setConstraintOperator(CombinedTriggerConstraints.MODE_THIRD);
                break;
        }
    }

    /**
     * Writes the mode into combinedConfig[0]. Each label is activated and given activeColor only
     * when operator equals its mode, so a value equal to none of the three leaves all three
     * inactive.
     */
    private void setConstraintOperator(int operator) {
        combinedConfig[0] = String.valueOf(operator);

        if (operator == CombinedTriggerConstraints.MODE_FIRST) {
            operatorLabel0.setActivated(true);
            operatorLabel0.setTextColor(activeColor);
        } else {
            operatorLabel0.setActivated(false);
            operatorLabel0.setTextColor(inactiveColor);
        }

        if (operator == CombinedTriggerConstraints.MODE_SECOND) {
            operatorLabel1.setActivated(true);
            operatorLabel1.setTextColor(activeColor);
        } else {
            operatorLabel1.setActivated(false);
            operatorLabel1.setTextColor(inactiveColor);
        }

        if (operator == CombinedTriggerConstraints.MODE_THIRD) {
            operatorLabel2.setActivated(true);
            operatorLabel2.setTextColor(activeColor);
        } else {
            operatorLabel2.setActivated(false);
            operatorLabel2.setTextColor(inactiveColor);
        }

        updateLayout();
    }

    @Override
    public void onTriggerSelected(long id, int triggerType) {
        // A subtype other than -1 names a permission to check. If it is not granted, only a
        // request is made and the slot is left unchanged, so the user has to pick again.
        final int permissionType = TriggerUtils.getSubtype(triggerType);

        if (permissionType != -1 && ContextCompat.checkSelfPermission(getContext(), TriggerUtils.getPermission(permissionType)) != PackageManager.PERMISSION_GRANTED) {
            ((BaseActivity) getContext()).requestPermission(TriggerUtils.getPermission(permissionType));
        } else if (TriggerUtils.isPeriodic(triggerType)) {
            // Types for which isPeriodic is true open the config dialog with the sorted
            // sub-trigger list and this view as its callbacks.
            Collections.sort(subTriggers, new LabeledItem());

            final TriggerConfigDialog dialog = TriggerConfigDialog.newInstance(id, triggerType, null, subTriggers);
            dialog.setCallbacks(this);
            dialog.show(((BaseActivity) getContext()).getSupportFragmentManager(), "trigger_config");
        } else {
            // Any other type is stored with no settings, for example {"t":5,"c":[]}, and then
            // redrawn.
            storeSubConfig(subTriggerSlot, triggerType, new String[]{});
            bindConfig();
        }
    }

    @Override
    public IconPack getIconPackManager() {
        return ((BaseActivity) getContext()).getIconPackManager();
    }

    @Override
    public void onTriggerConfigured(long index, int triggerType, final String[] config, final String savedValue) {
        // subTriggerSlot still holds the slot chosen when the pick began.
        storeSubConfig(subTriggerSlot, triggerType, config);
        bindConfig();
    }

    @Override
    public void onIndexSelected(final int index) {
        // Calls onTriggerSelected 50 ms later on this thread's looper, passing the index as the
        // trigger type and -1 as the id.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onTriggerSelected(-1L, index);
            }
        }, 50);
    }

    @Override
    public String[] getTriggerConfig() {
        // Returns the live array, not a copy, so later edits in this view also show through to a
        // caller that holds it.
        return combinedConfig;
    }
    @Override
    public String getTriggerName() {
        return getContext().getString(R.string.trigger_default_name_13);
    }

    @Override
    public void onTypeSelected(final int index, final int value) {
        // Writes value into the operator slot, and bindConfig then applies it as the operator.
        combinedConfig[0] = String.valueOf(value);
        bindConfig();
    }
}
