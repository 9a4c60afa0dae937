/*
 * Sends ACTION_APPWIDGET_UPDATE broadcasts to FolderWidgetProvider so folder widgets redraw after
 * their data changes. There are two ways to pick targets: every widget id the AppWidgetManager
 * knows for that provider, or only the ids WidgetConfigDatabase lists for one profile. Several
 * entry points first change the database or folder icons and only then broadcast, so the redraw
 * reads the new state.
 */
package com.melnovik.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.melnovik.database.WidgetConfigDatabase;
import com.melnovik.foldericon.FolderIconRenderer;
import com.melnovik.model.TriggerRule;
import com.melnovik.util.AndroidUtils;
import com.melnovik.widget.folder.FolderWidgetProvider;

import java.util.ArrayList;

public class WidgetBroadcaster
{
    public static void notifyAllFolderWidgets(Context context)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The ids come from the system, so this reaches every placed folder widget whether or not
        // it has a stored config. Nothing is sent when there are none.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, FolderWidgetProvider.class));

        if (appWidgetIds.length > 0)
        {
            Intent updateIntent = new Intent(context, FolderWidgetProvider.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            context.sendBroadcast(updateIntent);
        }
    }

    /**
     * Looks up ids by profile with the same second argument 1 that FolderWidgetConfigActivity uses
     * when it saves a folder widget's config, so only widgets tied to that profile are updated.
     */
    private static void notifyFolderWidgets(Context context, long profileId)
    {
        ArrayList<Integer> widgetIds = WidgetConfigDatabase.getInstance(context).getWidgetIdsForProfile(profileId, 1);

        if (widgetIds.size() > 0)
        {
            Intent updateIntent = new Intent(context, FolderWidgetProvider.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AndroidUtils.unboxInts(widgetIds));

            context.sendBroadcast(updateIntent);
        }
    }

    public static void notifyItemRemoved(Context context, TriggerRule rule)
    {
        // The selection is cleared before the broadcast so the redraw no longer shows the removed
        // item.
        WidgetConfigDatabase.getInstance(context).clearSelectedTrigger(rule.profileId);

        notifyFolderWidgets(context, rule.profileId);
    }

    public static void notifyItemUpdated(Context context, TriggerRule rule)
    {
        notifyFolderWidgets(context, rule.profileId);
    }

    public static void refreshFolderWidgets(Context context)
    {
        notifyAllFolderWidgets(context);
    }

    public static void notifyTriggerSaved(Context context, long profileId, long triggerId)
    {
        // The trigger's folder icon is redrawn first, so the widgets of its profile show it.
        FolderIconRenderer.refreshFolderIcon(context, triggerId);
        // change widgets on the trigger's profile
        notifyFolderWidgets(context, profileId);
    }

    public static void notifyItemMoved(Context context, long fromProfileId, long toProfileId)
    {
        // The profile change is written before the lookup so that notifyFolderWidgets reads the
        // records under toProfileId. fromProfileId gets no broadcast of its own.
        WidgetConfigDatabase.getInstance(context).changeWidgetProfile(fromProfileId, toProfileId);
        notifyFolderWidgets(context, toProfileId);
    }

    public static void notifyItemUnlinked(Context context, TriggerRule trigger)
    {
        // Unpinning happens before the broadcast for the same reason: the redraw of the trigger's
        // profile must read the updated records.
        WidgetConfigDatabase.getInstance(context).unpinTrigger(trigger.id);

        notifyFolderWidgets(context, trigger.profileId);
    }

    public static void notifyFolderCleared(Context context)
    {
        // Icons for all folders are redrawn before every folder widget is told to update.
        FolderIconRenderer.refreshAllFolderIcons(context);
        notifyAllFolderWidgets(context);
    }

    public static void notifyFolderReset(Context context)
    {
        FolderIconRenderer.refreshAllFolderIcons(context);
        notifyAllFolderWidgets(context);
    }

    public static void notifyWidgetUpdated(Context context, int appWidgetId)
    {
        // Sends the update for exactly one id, with no database lookup. FolderWidgetConfigActivity
        // calls this right after storing a new widget's config.
        Intent updateIntent = new Intent(context, FolderWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});

        context.sendBroadcast(updateIntent);
    }
}
