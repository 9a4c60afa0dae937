/*
 * Shows the Bluetooth device name held at index 1 of the config parameters, both when built and
 * whenever setParams calls refresh.
 */
package com.melnovik.views.preview;

import android.content.Context;
import android.widget.TextView;

import com.melnovik.R;

public class BluetoothPreview extends TriggerPreview {
    private final TextView deviceNameView;

    public BluetoothPreview(Context context, String[] configParams) {
        super(context, configParams);
        inflate(context, R.layout.triggerpreview_bluetooth, this);
        deviceNameView = (TextView) findViewById(R.id.tv_bt_device_name);
        deviceNameView.setText(configParams[1]);
    }

    @Override
    protected void refresh() {
        deviceNameView.setText(configParams[1]);
    }
}
