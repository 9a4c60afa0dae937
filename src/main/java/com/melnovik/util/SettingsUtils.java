/*
 * Counts placed widgets by asking AppWidgetManager for the ids bound to the FolderWidgetProvider
 * component. An empty array, and so 0, comes back when none are placed.
 */
package com.melnovik.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.melnovik.widget.folder.FolderWidgetProvider;

public class SettingsUtils {

    /**
     * Number of this app's widgets placed on the home screen (all of them are folder widgets).
     */
    public static int getWidgetCount(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return manager.getAppWidgetIds(new ComponentName(context, FolderWidgetProvider.class)).length;
    }
}
