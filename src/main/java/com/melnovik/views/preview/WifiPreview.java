/*
 * Shows the access point name from index 1 of the config parameters, the slot where WifiConfigView
 * puts the network name, when built and on every refresh.
 */
package com.melnovik.views.preview;

import android.content.Context;
import android.widget.TextView;

import com.melnovik.R;

public class WifiPreview extends TriggerPreview {
    private final TextView apNameView;

    public WifiPreview(Context context, String[] configParams) {
        super(context, configParams);
        inflate(context, R.layout.triggerpreview_wifi, this);
        apNameView = (TextView) findViewById(R.id.tv_wifi_ap_name);
        apNameView.setText(configParams[1]);
    }

    @Override
    protected void refresh() {
        apNameView.setText(configParams[1]);
    }
}
