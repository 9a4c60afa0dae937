/*
 * Maps a trigger type number to its editor view and its preview. Both switches list the same types
 * (3, 4, 5, 7, 8, 10, 13), so a new type has to be added to both. Any type not listed, including
 * ones such as 9 or 12, returns null, which callers must handle.
 */
package com.melnovik.util;

import android.content.Context;
import android.os.Bundle;

import com.melnovik.model.LabeledItem;
import com.melnovik.views.config.BluetoothTriggerView;
import com.melnovik.views.config.CombinedTriggerConfigView;
import com.melnovik.views.config.GeofenceConfigView;
import com.melnovik.views.config.IntentConfigView;
import com.melnovik.views.config.NotificationConfigView;
import com.melnovik.views.config.TimedConfigView;
import com.melnovik.views.config.TriggerConfigView;
import com.melnovik.views.config.WifiConfigView;
import com.melnovik.views.preview.BluetoothPreview;
import com.melnovik.views.preview.CombinedPreview;
import com.melnovik.views.preview.GeofencePreview;
import com.melnovik.views.preview.IntentPreview;
import com.melnovik.views.preview.NotificationPreview;
import com.melnovik.views.preview.TimedPreview;
import com.melnovik.views.preview.TriggerPreview;
import com.melnovik.views.preview.WifiPreview;

import java.util.ArrayList;

/**
 * Builds the config view and the preview of a trigger type. Types without a config (1, 2, 6, 11)
 * get null.
 */
public class TriggerConfigViews {

    /**
     * Editors receive the saved-state Bundle and createMode along with the config and listener.
     * Only the notification and combined editors take the app list, and only the notification
     * editor takes the icon pack.
     */
    public static TriggerConfigView createView(Context context, int type, String[] config, TriggerConfigView.SelectionListener listener,
            Bundle state, ArrayList<LabeledItem> apps, boolean createMode, IconPack iconPack) {
        switch (type) {
            case 3:
                return new BluetoothTriggerView(context, config, listener, state, createMode);
            case 4:
                return new WifiConfigView(context, config, listener, state, createMode);
            case 5:
                return new GeofenceConfigView(context, config, listener, state, createMode);
            case 7:
                return new TimedConfigView(context, config, listener, state, createMode);
            case 8:
                return new IntentConfigView(context, config, listener, state, createMode);
            case 10:
                return new NotificationConfigView(context, config, listener, state, apps, createMode, iconPack);
            case 13:
                // The combined editor takes createMode before apps, the reverse of the
                // notification editor's argument order.
                return new CombinedTriggerConfigView(context, config, listener, state, createMode, apps);
            default:
                return null;
        }
    }

    /**
     * Previews need only the params, with no listener, saved state or mode.
     */
    public static TriggerPreview createPreview(Context context, int type, String[] params) {
        switch (type) {
            case 3:
                return new BluetoothPreview(context, params);
            case 4:
                return new WifiPreview(context, params);
            case 5:
                return new GeofencePreview(context, params);
            case 7:
                return new TimedPreview(context, params);
            case 8:
                return new IntentPreview(context, params);
            case 10:
                return new NotificationPreview(context, params);
            case 13:
                return new CombinedPreview(context, params);
            default:
                return null;
        }
    }
}
