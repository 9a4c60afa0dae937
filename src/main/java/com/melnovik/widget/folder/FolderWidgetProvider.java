/*
 * Renders each home-screen folder widget as an icon and a label, with a tap that opens a folder
 * activity for the widget's profile. updateWidgets first reads the shared layout, label and
 * padding preferences once. It then loads the triggers of every profile the widgets' params
 * reference, filters them to the active ids, sorts them and reverses them per profile. Last, it
 * builds one RemoteViews per widget id from the first trigger in that reversed list. Icons come
 * from PNG files in a private directory; in trigger layouts a missing file is rendered from a view
 * and written back.
 */
package com.melnovik.widget.folder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.melnovik.R;
import com.melnovik.config.WidgetConfig;
import com.melnovik.database.LauncherDatabase;
import com.melnovik.model.TriggerParams;
import com.melnovik.model.TriggerRule;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.util.AndroidUtils;
import com.melnovik.util.OrderComparator;
import com.melnovik.util.TypeComparator;
import com.melnovik.widget.AbstractWidgetProvider;
import com.melnovik.widget.folder.layout.FolderLayouts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class FolderWidgetProvider extends AbstractWidgetProvider {

    @Override
    public void onReceive(Context context, final Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    protected int getWidgetType() {
        return 1;
    }

    /**
     * paramMap is keyed by widget id. A widget id without params, or whose profile ends up with no
     * triggers, is skipped and receives no updateAppWidget call in this pass.
     */
    @Override
    protected void updateWidgets(Context context, AppWidgetManager manager, int[] widgetIds, HashMap<Integer, TriggerParams> paramMap, LinkedHashSet<Long> activeTriggerIds) {
        PreferencesStore store = PreferencesStore.getInstance(context);

        // homescreen rotation
        final int orientation = (store.getBooleanPref("homescreen_rotation_enabled", false) && (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

        // label display style
        final boolean singleLine = !store.getBooleanPref("two_line_label", false);
        // textShadow and singleLine together pick one of the four layouts in pickWidgetLayout.
        final boolean textShadow = store.getBooleanPref("folder_label_text_shadow", true);

        // folder priority type
        final boolean customPriority = store.getBooleanPref("custom_priority", false);

        // folder style (on-site by default)
        final int widgetStyle = store.getIntPref("folderwidget_style", 0);
        final int appLayoutType = store.getIntPref("folderwidget_app_layout_type", WidgetConfig.defaultAppLayoutType);

        // get padding & label style
        int paddingTop;
        int paddingBottom;
        float textSize;

        int textColor;
        float labelPaddingTopDp;

        // The default -1, read as an ARGB int, is opaque white.
        textColor = store.getIntPref("folder_label_text_color", -1);
        // Paddings and label padding are stored in dp and converted to px; landscape uses its own
        // keys only when rotation is enabled and the device is currently landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            paddingTop = AndroidUtils.dpToPx(context.getResources(), store.getFloatPref("folderwidget_padding_top_landscape", 0.0F));
            paddingBottom = AndroidUtils.dpToPx(context.getResources(), store.getFloatPref("folderwidget_padding_bottom_landscape", WidgetConfig.widgetPaddingBottomLandscape));
            textSize = store.getFloatPref("folderwidget_label_text_size_landscape", WidgetConfig.labelTextSizeLandscape);
            labelPaddingTopDp = store.getFloatPref("folderwidget_folder_label_padding_top_landscape", WidgetConfig.labelPaddingTopLandscape);
            // Non-zero layout types add a fixed dp offset before the conversion on the next
            // statement, so the offset is scaled by density too.
            if (appLayoutType != 0) labelPaddingTopDp += WidgetConfig.labelPaddingOffsetLandscape;
        } else {
            paddingTop = AndroidUtils.dpToPx(context.getResources(), store.getFloatPref("folderwidget_padding_top", 0.0F));
            paddingBottom = AndroidUtils.dpToPx(context.getResources(), store.getFloatPref("folderwidget_padding_bottom", WidgetConfig.widgetPaddingBottom));
            textSize = store.getFloatPref("folderwidget_label_text_size", WidgetConfig.labelTextSize);
            labelPaddingTopDp = store.getFloatPref("folderwidget_folder_label_padding_top", WidgetConfig.labelPaddingTop);
            if (appLayoutType != 0) labelPaddingTopDp += WidgetConfig.labelPaddingOffset;
        }
        // Converted only here, after either branch has added its offset.
        final int labelPaddingTop = AndroidUtils.dpToPx(context.getResources(), labelPaddingTopDp);

        // preferences
        int[] layoutConfig = new int[3];

        // apply app layout configuration if trigger-based layout is selected
        if (FolderLayouts.isTriggerLayout(appLayoutType)) {
            // layoutConfig stays three zeros unless a trigger layout is selected; its key and
            // default are both chosen by the layout's size code.
            layoutConfig = store.getIntArrayPref("folderwidget_app_layout_config_" + FolderLayouts.sizeCodes[appLayoutType], WidgetConfig.defaultAppLayoutConfigs[FolderLayouts.sizeCodes[appLayoutType]]);
        }

        // trigger sets
        final HashSet<Long> profileIds = new HashSet<>();

        // get all profile ids of the widgets
        for (Integer i : paramMap.keySet()) {
            // The set merges widgets that share a profile, so each profile is queried and sorted once.
            profileIds.add(paramMap.get(i).profileId);
        }

        // get all triggers of those profiles
        LauncherDatabase db = LauncherDatabase.getInstance(context);
        // Maps trigger id to rule for all the collected profiles; the active-id scan below looks
        // triggers up here.
        HashMap<Long, TriggerRule> allTriggers = db.getTriggerMapForProfiles(profileIds);
        HashMap<Long, TriggerRule> defaultTriggers = new HashMap<>();

        // Type-11 triggers are keyed by profileId, the owning profile's id (see the profileId
        // check below). Only one per profile is kept. With several, the survivor depends on
        // HashMap iteration order.
        for (TriggerRule trigger : allTriggers.values()) {
            if (trigger.type == 11) {
                defaultTriggers.put(trigger.profileId, trigger);
            }
        }

        // Profile id to its triggers in reversed sort order; index 0 is what the widget shows and
        // labels.
        final HashMap<Long, ArrayList<TriggerRule>> sortedTriggers = new HashMap<>();

        for (Long profileId : profileIds) {
            // collect the active triggers of this profile
            final List<TriggerRule> triggers = new ArrayList<>();
            // Only triggers listed in activeTriggerIds and owned by this profile are taken. Ids with
            // no entry in allTriggers are skipped. The scan repeats for every profile, so its cost
            // is profiles × activeTriggerIds.
            for (Long l : activeTriggerIds) {
                TriggerRule t = allTriggers.get(l);
                // A trigger whose profileId is another profile's is left for that profile's pass.
                if ((t != null) && (t.profileId == profileId) && activeTriggerIds.contains(t.id)) {
                    triggers.add(t);
                }
            }

            // inject folder triggers if necessary
            if (defaultTriggers.containsKey(profileId)) {
                // The profile's type-11 trigger is added whether or not activeTriggerIds lists it.
                triggers.add(defaultTriggers.get(profileId));
            }

            // sort by custom order or by type
            if (customPriority) {
                // The type-11 trigger added above is sorted together with the active ones, so it
                // can end up in any position.
                Collections.sort(triggers, new OrderComparator());
            } else {
                Collections.sort(triggers, new TypeComparator());
            }

            // then reverse the order
            ArrayList<TriggerRule> copy = new ArrayList<>();
            // Element j is taken from size-1-j, so a sorted list [A, B, C] becomes [C, B, A] and
            // the last element after sorting is shown.
            for (int j = 0; j < triggers.size(); j++) {
                copy.add(triggers.get(triggers.size() - j - 1));
            }

            // Every profile in profileIds gets an entry, even an empty list.
            sortedTriggers.put(profileId, copy);
        }

        for (int widgetId : widgetIds) {
            TriggerParams param = paramMap.get(widgetId);
            if (param == null) continue;

            // get profile id
            final long profileId = param.profileId;
            // Never null here: every widget with params added its profile to profileIds, and
            // every such profile got an entry.
            final ArrayList<TriggerRule> triggers = sortedTriggers.get(profileId);

            // With no triggers the widget keeps whatever view it showed before.
            if (triggers.size() == 0) continue;

            // default trigger icon
            final TriggerRule topTrigger = triggers.get(0);
            // The list can hold a null only if defaultTriggers stored one; that widget is skipped.
            if (topTrigger == null) continue;

            final RemoteViews rv = new RemoteViews(context.getPackageName(), pickWidgetLayout(singleLine, textShadow));
            // Root padding is in px from the orientation-specific preferences.
            rv.setViewPadding(R.id.ll_root, 0, paddingTop, 0, paddingBottom);

            if (FolderLayouts.isTriggerLayout(appLayoutType)) {
                // generate layout
                List<String> triggerTypeKeys = new ArrayList<>();
                ArrayList<Integer> triggerTypes = new ArrayList<>();

                // Type 5 looks at the first three triggers and drops type 11, so it can yield
                // fewer keys; types [11, 3, 7] give keys 3 and 7, and [11] alone gives none.
                if (appLayoutType == 5) {
                    // just list 3 action
                    int triggerCount = Math.min(triggers.size(), 3);
                    for (int i = 0; i < triggerCount; i++) {
                        int type = triggers.get(i).type;
                        if (type == 11) continue;
                        triggerTypeKeys.add(String.valueOf(type));
                        triggerTypes.add(type);
                    }
                } else {
                    // the first icon
                    int type = triggers.get(0).type;
                    // Other trigger layouts use only the first trigger's type, type 11 included.
                    triggerTypeKeys.add(String.valueOf(type));
                    triggerTypes.add(type);
                }
                // The name depends only on the type keys, so widgets whose triggers give the same
                // type sequence share one file; keys 3 and 7 give the prefix followed by 3_7.png.
                String fileName = WidgetConfig.triggerFolderKeyPrefix + TextUtils.join("_", triggerTypeKeys) + ".png";
                // try reading from file
                File dir = context.getDir(WidgetConfig.prerenderDirName, Context.MODE_PRIVATE);
                File file = new File(dir, fileName);
                Bitmap bitmap = null;
                // With previews disabled the file is never read and the bitmap is rendered on
                // every update.
                if (WidgetConfig.enableFolderPreview) {
                    try {
                        // Any failure, a missing file included, leaves bitmap null and falls
                        // through to rendering.
                        FileInputStream fis = new FileInputStream(file);
                        bitmap = BitmapFactory.decodeStream(fis);
                        fis.close();

                    } catch (Exception e) {
                    }
                }

                if (bitmap == null) {
                    int iconSize = AndroidUtils.dpToPx(context.getResources(), WidgetConfig.folderPreviewSize);
                    int backgroundType = store.getIntPref("folderwidget_background_type", WidgetConfig.defaultBackgroundType);
                    // The background config array is read under a key suffixed with the background
                    // type, with that type's default.
                    View view = FolderLayouts.createTriggerLayout(context, appLayoutType, iconSize, triggerTypes, layoutConfig, backgroundType, store.getIntArrayPref("folderwidget_background_config_" + backgroundType, WidgetConfig.defaultBackgroundConfigs[backgroundType]));

                    // preparing
                    view.measure(View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY));
                    // Measuring with EXACTLY at iconSize forces a square of iconSize px, so the
                    // bitmap below is iconSize by iconSize.
                    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                    // draw
                    bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    view.draw(canvas);

                    // save
                    if (WidgetConfig.enableFolderPreview) {
                        try {
                            // PNG is lossless, so the quality value 100 does not change the
                            // output; a failed write is only logged and the rendered bitmap is
                            // still shown.
                            FileOutputStream fos = new FileOutputStream(file);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                rv.setImageViewBitmap(R.id.iv_widget_folder, bitmap);
            } else {
                // Non-trigger layouts look up a file keyed by the first trigger's id; nothing is
                // rendered here, and a missing or unreadable file falls back to the default
                // drawable.
                String fileName = WidgetConfig.folderKeyPrefix + topTrigger.id + ".png";
                // try reading from file
                File dir = context.getDir(WidgetConfig.prerenderDirName, Context.MODE_PRIVATE);
                File file = new File(dir, fileName);
                Bitmap iconBitmap = null;
                try {
                    FileInputStream fis = new FileInputStream(file);
                    iconBitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (iconBitmap != null) {
                    rv.setImageViewBitmap(R.id.iv_widget_folder, iconBitmap);
                } else {
                    rv.setImageViewResource(R.id.iv_widget_folder, R.drawable.ico_iconpack_default);
                }
            }

            // label
            // text size
            rv.setTextViewTextSize(R.id.tv_label, TypedValue.COMPLEX_UNIT_DIP, textSize);
            // text color
            rv.setTextColor(R.id.tv_label, textColor);
            // padding
            rv.setViewPadding(R.id.tv_label, 0, labelPaddingTop, 0, 0);
            String name;
            // label_type 0 uses the first trigger's name; any other value uses the stored label,
            // empty when absent. In two-line layouts a newline is appended to the name.
            if (param.getIntExtra("label_type", 0) == 0) {
                // get label from the profile
                name = topTrigger.name;
            } else {
                // get label from customized name
                name = param.getStringExtra("label", "");
            }

            // set label
            rv.setTextViewText(R.id.tv_label, singleLine ? name : name + "\n");

            // intent
            Intent i;
            // Style 0 opens OnSiteFolderActivity; any other value opens CenterFolderActivity. Both
            // receive extras under OnSiteFolderActivity's keys.
            if (widgetStyle == 0) {
                // on-site folder
                i = new Intent(context, OnSiteFolderActivity.class);
            } else {
                // center-screen folder
                i = new Intent(context, CenterFolderActivity.class);
            }
            i.putExtra(OnSiteFolderActivity.profileIdExtra, param.profileId);
            // The action count passed on is the length of the first trigger's apps array.
            i.putExtra(OnSiteFolderActivity.actionCountExtra, topTrigger.apps.length);
            // CLEAR_TASK with NEW_TASK clears any task the activity already has before starting
            // it, and NO_ANIMATION suppresses the window transition.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The request code is the widget id, so each widget has its own PendingIntent whatever
            // its trigger's id. FLAG_UPDATE_CURRENT overwrites its extras when the trigger changes.
            PendingIntent p = PendingIntent.getActivity(context, widgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // The whole root, icon and label, carries the click.
            rv.setOnClickPendingIntent(R.id.ll_root, p);

            // Each widget id is pushed separately, so one skipped widget does not block the
            // others.
            manager.updateAppWidget(widgetId, rv);
        }
    }

    /**
     * singleLine picks the one-line or two-line layout, and textShadow picks the shadowed or
     * shadow-free variant of it.
     */
    private int pickWidgetLayout(boolean singleLine, boolean textShadow) {
        return singleLine ? (textShadow ? R.layout.widget_folder : R.layout.widget_folder_no_shadow) : (textShadow ? R.layout.widget_folder_two_lines : R.layout.widget_folder_two_lines_no_shadow);
    }
}
