/*
 * Lets the user pick a short identifier for an intent trigger and shows the activate and
 * deactivate action and extra strings that go with it. Tapping a row copies that string to the
 * clipboard. The identifier field drives everything: its trimmed text decides whether the parent
 * is told a valid selection exists, refreshes both extra labels, and becomes the one-entry trigger
 * config and the trigger name. Listeners are attached only after the initial text is set, so
 * filling the field does not re-enter onTextChanged.
 */
package com.melnovik.views.config;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovik.R;

import java.util.UUID;

/**
 * View for configuring intent triggers
 */
public class IntentConfigView extends TriggerConfigView implements TextWatcher, View.OnClickListener {

    /**
     * Holds the trigger identifier; its trimmed text is what getTriggerConfig stores and what
     * onTextChanged checks.
     */
    private final EditText triggerIdField;

    /**
     * Both extra labels always show the same "t:"-prefixed id, and onClick copies their displayed
     * text as it stands.
     */
    private final TextView activateExtraView;

    private final TextView deactivateExtraView;

    private final TextView taskerHelpView;

    /**
     * Action strings loaded once from resources; the action rows copy them unchanged.
     */
    private final String activateActionLabel;

    private final String deactivateActionLabel;

    private final ClipboardManager clipboardManager;

    /**
     * Create a new intent config view
     * 
     * @param context The context to inflate views from
     * @param savedConfig The config to restore, or null for default values
     * @param savedExtras Additional information like an instance state
     * @param isCreateTriggerDialog True if this view is currently created in a create trigger dialog
     */
    public IntentConfigView(Context context, String[] savedConfig, SelectionListener parent, Bundle savedExtras,
            boolean isCreateTriggerDialog) {
        // Inflate settings for this trigger
        super(context, savedConfig, parent);
        inflater.inflate(isCreateTriggerDialog ? R.layout.triggerconfig_intent_create_trigger
                : R.layout.triggerconfig_intent, this);

        // Fetch views and set filter values
        triggerIdField = (EditText) findViewById(R.id.et_trigger_id);
        activateExtraView = (TextView) findViewById(R.id.tv_activate_extra);
        deactivateExtraView = (TextView) findViewById(R.id.tv_deactivate_extra);
        taskerHelpView = (TextView) findViewById(R.id.tv_tasker_help);
        activateActionLabel = getResources().getString(R.string.config_intent_trigger_action_activate);
        deactivateActionLabel = getResources().getString(R.string.config_intent_trigger_action_deactivate);

        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        String id;

        // A restored config keeps its stored id, while a new trigger gets the first four
        // characters of a random UUID, for example "3f9a". The field therefore starts non-empty,
        // and the selection is reported as valid at once.
        if (savedConfig != null) {
            id = savedConfig[0];
        } else {
            id = UUID.randomUUID().toString().substring(0, 4);
        }

        if (id.length() > 0) {
            updateSelection(true);
        }
        // setText runs before addTextChangedListener below, so this first value does not reach
        // onTextChanged; selection and labels are set by hand around it.
        triggerIdField.setText(id);
        updateExtraLabels(id);

        // Add listeners
        triggerIdField.addTextChangedListener(this);
        findViewById(R.id.ll_activate_action).setOnClickListener(this);
        findViewById(R.id.ll_activate_extra).setOnClickListener(this);
        findViewById(R.id.ll_deactivate_action).setOnClickListener(this);
        findViewById(R.id.ll_deactivate_extra).setOnClickListener(this);
        findViewById(R.id.ll_toggle_tasker_help).setOnClickListener(this);
    }

    private void updateExtraLabels(String id) {
        activateExtraView.setText("t:" + id);
        deactivateExtraView.setText("t:" + id);
    }

    @Override
    public String[] getTriggerConfig() {
        // Whitespace is trimmed here as in onTextChanged, so " ab " is saved as "ab".
        return new String[] { triggerIdField.getText().toString().trim() };
    }

    @Override
    public String getTriggerName() {
        return "Intent " + triggerIdField.getText().toString().trim();
    }

    @Override
    public int getHelpText() {
        return R.string.help_specify_trigger_identifier;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // noop
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the field rather than s and trims it, so a field holding only spaces counts as
        // empty and clears the selection.
        final String id = triggerIdField.getText().toString().trim();
        if (id.length() > 0) {
            updateSelection(true);
        } else {
            updateSelection(false);
        }
        updateExtraLabels(id);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // noop
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_activate_action:
            copyToClipboard("Activate Action", activateActionLabel);
            break;
        case R.id.ll_activate_extra:
            copyToClipboard("Activate Extra", activateExtraView.getText().toString());
            break;

        case R.id.ll_deactivate_action:
            copyToClipboard("Deactivate Action", deactivateActionLabel);
            break;
        case R.id.ll_deactivate_extra:
            copyToClipboard("Deactivate Extra", deactivateExtraView.getText().toString());
            break;

        case R.id.ll_toggle_tasker_help:
            toggleTaskerHelp();
            break;

        default:
            break;
        }
    }

    private void toggleTaskerHelp() {
        // isShown is false when the help view or any ancestor is hidden, so a help view that is
        // not on screen is made visible on the next tap.
        if (taskerHelpView.isShown()) {
            taskerHelpView.setVisibility(GONE);
        } else {
            taskerHelpView.setVisibility(VISIBLE);
        }
    }

    /**
     * Replaces the primary clip with plain text under the given description, then confirms with a
     * short toast that includes the copied content.
     */
    private void copyToClipboard(String description, String content) {
        ClipData clip = ClipData.newPlainText(description, content);
        clipboardManager.setPrimaryClip(clip);
        Toast.makeText(getContext(), getContext().getString(R.string.trigger_intent_copy_info, content),
                Toast.LENGTH_SHORT).show();
    }

}
