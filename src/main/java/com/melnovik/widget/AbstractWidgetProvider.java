/*
 * Base class for app widget providers that keep one configuration record per widget in
 * WidgetConfigDatabase, scoped by the type value each subclass returns from getWidgetType. On
 * update it loads the records for the given ids and TriggerManager's active trigger ids, then
 * passes both to the subclass's updateWidgets, which does the drawing. Deleting or disabling
 * widgets removes the matching records.
 */
package com.melnovik.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.melnovik.backgroundservice.BackgroundServiceControl;
import com.melnovik.database.WidgetConfigDatabase;
import com.melnovik.model.TriggerParams;
import com.melnovik.trigger.TriggerManager;
import com.melnovik.util.AndroidUtils;
import com.melnovik.util.SettingsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

public abstract class AbstractWidgetProvider extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // The primitive ids are boxed to Integer[] for the database lookup, while updateWidgets
        // still receives the original int array.
        Integer[] boxedWidgetIds = AndroidUtils.boxInts(appWidgetIds);
        HashMap<Integer, TriggerParams> widgetConfigs = WidgetConfigDatabase.getInstance(context).getWidgetConfigs(boxedWidgetIds, getWidgetType());

        updateWidgets(context, appWidgetManager, appWidgetIds, widgetConfigs, TriggerManager.getInstance(context).getActiveTriggerIds());
    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);

        // onDisabled runs after the last widget of this provider is removed, so every record of
        // this type is dropped. The service is stopped only when SettingsUtils counts no widgets
        // at all.
        WidgetConfigDatabase.getInstance(context).deleteWidgetConfigsByType(getWidgetType());

        if(SettingsUtils.getWidgetCount(context) == 0)
        {
            BackgroundServiceControl.stopBackgroundService(context);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);

        WidgetConfigDatabase.getInstance(context).deleteWidgetConfigs(AndroidUtils.boxInts(appWidgetIds), getWidgetType());
    }

    protected abstract int getWidgetType();

    protected abstract void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, HashMap<Integer, TriggerParams> widgetConfigs, LinkedHashSet<Long> triggerIds);
}
