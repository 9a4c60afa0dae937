/*
 * Shows an intent trigger's extra as t: followed by config entry 0, and offers three copy buttons.
 * Two buttons copy the activate and deactivate action strings, which are read from resources when
 * the view is built. The third copies the extra text shown. Each copy puts plain text on the
 * system clipboard and confirms with a toast naming what was copied.
 */
package com.melnovik.views.preview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovik.R;

public class IntentPreview extends TriggerPreview implements View.OnClickListener {
    private final TextView extraView;
    private final String activateLabel, deactivateLabel;
    private final ClipboardManager clipboardManager;

    /**
     * Kept from the last bind, so the copy button copies the same text that is displayed.
     */
    private String extraValue;

    public IntentPreview(Context context, String[] configParams) {
        super(context, configParams);
        inflate(context, R.layout.triggerpreview_intent, this);
        extraView = (TextView) findViewById(R.id.tv_activate_deactivate_intent_extra);
        activateLabel = getResources().getString(R.string.config_intent_trigger_action_activate);
        deactivateLabel = getResources().getString(R.string.config_intent_trigger_action_deactivate);

        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        bindExtra(configParams);

        findViewById(R.id.v_copy_activate_action).setOnClickListener(this);
        findViewById(R.id.v_copy_deactivate_action).setOnClickListener(this);
        findViewById(R.id.v_copy_activate_deactivate_extra).setOnClickListener(this);
    }

    private void bindExtra(String[] config) {
        extraValue = config[0];
        extraView.setText("t:" + extraValue);
    }

    @Override
    protected void refresh() {
        bindExtra(configParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_copy_activate_action:
                // The first argument is only the clip's label; the second is what gets copied.
                copyToClipboard("Activate Action", activateLabel);
                break;
            case R.id.v_copy_deactivate_action:
                copyToClipboard("Deactivate Action", deactivateLabel);
                break;
            case R.id.v_copy_activate_deactivate_extra:
                copyToClipboard("Activate- / Deactivate Extra", "t:" + extraValue);
                break;
        }
    }

    private void copyToClipboard(String label, String content) {
        ClipData clip = ClipData.newPlainText(label, content);
        clipboardManager.setPrimaryClip(clip);
        Toast.makeText(getContext(), getContext().getString(R.string.trigger_intent_copy_info, content), Toast.LENGTH_SHORT).show();
    }
}
