/*
 * Shows the app name from index 1 of the config parameters, both when built and each time
 * setParams calls refresh.
 */
package com.melnovik.views.preview;

import android.content.Context;
import android.widget.TextView;

import com.melnovik.R;

public class NotificationPreview extends TriggerPreview {
    private final TextView appNameView;

    public NotificationPreview(Context context, String[] configParams) {
        super(context, configParams);
        inflate(context, R.layout.triggerpreview_notification, this);
        appNameView = (TextView) findViewById(R.id.tv_app_name);
        appNameView.setText(configParams[1]);
    }

    @Override
    protected void refresh() {
        appNameView.setText(configParams[1]);
    }
}
