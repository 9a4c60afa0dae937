/*
 * Renders each folder's icon offscreen from a layout view and saves it as a PNG in the app's
 * private prerender directory. Both public entry points read the icon pack name and convert the
 * configured folder icon size from dp to pixels. One passes every trigger from the launcher
 * database to renderFolderIcons and the other passes a single trigger. That method reads the
 * layout, background and icon-back settings from PreferencesStore once. Then, for each trigger, it
 * builds, sizes, fills and draws a view, clips the result to a circle for pixel style, and writes
 * one file per trigger id.
 */
package com.melnovik.foldericon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageView;

import com.melnovik.config.WidgetConfig;
import com.melnovik.database.LauncherDatabase;
import com.melnovik.model.IconHolder;
import com.melnovik.model.ShortcutInfo;
import com.melnovik.model.TriggerRule;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.util.PackageResources;
import com.melnovik.util.BitmapLoader;
import com.melnovik.util.AndroidUtils;
import com.melnovik.widget.folder.layout.FolderLayouts;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class FolderIconRenderer {

    /**
     * Re-renders the stored PNG for every trigger the database returns, all with the same pack
     * resources and pixel size.
     */
    public static void refreshAllFolderIcons(Context context) {
        PreferencesStore prefs = PreferencesStore.getInstance(context);
        String currentPack = prefs.getIconPack();
        PackageResources currentPackResources = new PackageResources(context, currentPack);
        int folderIconSize = AndroidUtils.dpToPx(context.getResources(), WidgetConfig.folderIconSize);
        renderFolderIcons(context, LauncherDatabase.getInstance(context).getAllTriggers(), folderIconSize, currentPackResources, prefs);
    }

    /**
     * Re-renders one folder's PNG; when the database has no trigger for the id, nothing is drawn
     * or written.
     */
    public static void refreshFolderIcon(Context context, long triggerId) {
        PreferencesStore prefs = PreferencesStore.getInstance(context);
        prefs.getIconPackScaleFactor();
        String currentPack = prefs.getIconPack();
        PackageResources currentPackResources = new PackageResources(context, currentPack);
        int folderIconSize = AndroidUtils.dpToPx(context.getResources(), WidgetConfig.folderIconSize);
        TriggerRule trigger = LauncherDatabase.getInstance(context).getTrigger(triggerId);
        if (trigger != null) {
            ArrayList<TriggerRule> triggers = new ArrayList<TriggerRule>();
            triggers.add(trigger);
            renderFolderIcons(context, triggers, folderIconSize, currentPackResources, prefs);
        }
    }

    /**
     * Settings are read once before the loop, so every trigger in the list is drawn with the same
     * layout, background and icon-back values. If writing one file fails, the error is printed and
     * the loop moves on to the next trigger.
     */
    private static void renderFolderIcons(Context context, ArrayList<TriggerRule> triggers, int folderIconSize, PackageResources currentPackResources, PreferencesStore prefs) {
        int prefsLayoutType = prefs.getIntPref("folderwidget_app_layout_type", WidgetConfig.defaultAppLayoutType);

        // Trigger layouts get no prerendered folder icon
        if (FolderLayouts.isTriggerLayout(prefsLayoutType)) {
            return;
        }

        // The icon back drawable and its scale factor are taken only when an icon-back name is
        // stored. Otherwise iconback stays null and the scale stays 1.0, which sends every pack
        // icon down the plain image branch below.
        Drawable iconback = null;
        float currentPackIconBackScaleFactor = 1.0F;
        String currentPackIconBack = prefs.getIconPackIconBack();
        boolean iconPackUsed = (currentPackIconBack != null);
        if (iconPackUsed) {
            currentPackIconBackScaleFactor = prefs.getIconPackScaleFactor();
            iconback = currentPackResources.getDrawable(context, currentPackIconBack);
        }

        // The layout config key and its default are both indexed by the size code of the layout
        // type, so layout types that share a size code share one stored config. The background
        // config is keyed by background type in the same way.
        int[] layoutConfig = prefs.getIntArrayPref("folderwidget_app_layout_config_" + FolderLayouts.sizeCodes[prefsLayoutType], WidgetConfig.defaultAppLayoutConfigs[FolderLayouts.sizeCodes[prefsLayoutType]]);
        int backType = prefs.getIntPref("folderwidget_background_type", WidgetConfig.defaultBackgroundType);
        int[] backConfig = prefs.getIntArrayPref("folderwidget_background_config_" + backType, WidgetConfig.defaultBackgroundConfigs[backType]);

        for (TriggerRule oneTrigger : triggers) {
            final View rootView = FolderLayouts.createLayout(context, folderIconSize, oneTrigger.apps.length, prefsLayoutType, layoutConfig,
                    backType, backConfig, currentPackIconBackScaleFactor);

            // Measuring exactly folderIconSize square and laying out at the origin gives the view
            // real bounds. Without this, getWidth and getHeight stay zero and the bitmap below
            // cannot be created.
            rootView.measure(View.MeasureSpec.makeMeasureSpec(folderIconSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(folderIconSize, View.MeasureSpec.EXACTLY));
            rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());

            // Only as many slots as the layout can show are filled; for example, five apps in a
            // layout limited to four leave the fifth undrawn.
            for (int i = 0; i < Math.min(oneTrigger.apps.length, FolderLayouts.getIconLimit(prefsLayoutType)); i++) {
                Drawable icon = null;
                ImageView iconImage = (ImageView) rootView.findViewById(AndroidUtils.getIdResId(context, "iv_action_icon_" + i));
                if (oneTrigger.apps.length > i) {
                    String exclude = oneTrigger.apps[i];
                    // Entries of the form sc:<id> are shortcuts: for sc:42, id 42 is looked up in
                    // this trigger, and a non-numeric suffix throws from Long.valueOf outside the
                    // try block. The shortcut icon is loaded at the icon size scaled by the
                    // layout's factor for this app count.
                    if (exclude.startsWith("sc:")) {
                        ShortcutInfo shortcut = oneTrigger.findShortcut(Long.valueOf(exclude.substring(3)).longValue());
                        icon = BitmapLoader.loadDrawable(shortcut, context.getApplicationContext(),
                                (int) (folderIconSize * FolderLayouts.getScaleFactor(prefsLayoutType, oneTrigger.apps.length)));
                        iconImage.setImageDrawable(icon);
                    } else {
                        IconHolder iconHolder = currentPackResources.getItemIcon(context, oneTrigger, exclude);
                        // An icon whose holder is not enabled, with an icon back available, is
                        // built from two views: the pack's icon back behind and the item icon in
                        // the small slot, instead of the main image view.
                        if (iconback != null && !iconHolder.enabled) {
                            ImageView actionIVSmallIcon = (ImageView) rootView.findViewById(AndroidUtils.getIdResId(context, "iv_action_icon_small_" + i));
                            ImageView actionIVBackground = (ImageView) rootView.findViewById(AndroidUtils.getIdResId(context, "iv_action_icon_background_" + i));
                            actionIVBackground.setImageDrawable(iconback);
                            actionIVSmallIcon.setImageDrawable(iconHolder.icon);
                        } else {
                            icon = iconHolder.icon;
                            iconImage.setImageDrawable(icon);
                        }
                    }
                }
            }

            // The bitmap takes the view's laid-out size, which is folderIconSize in each direction
            // after the exact measure above.
            Bitmap b = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            rootView.draw(canvas);

            //Special actions for pixel style
            if (FolderLayouts.isPixelStyle(prefsLayoutType)) {
                View rootView2 = new View(context);
                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(context.getResources(), b);
                dr.setCircular(true);

                rootView2.measure(View.MeasureSpec.makeMeasureSpec(folderIconSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(folderIconSize, View.MeasureSpec.EXACTLY));
                rootView2.layout(0, 0, rootView2.getMeasuredWidth(), rootView2.getMeasuredHeight());
                rootView2.setBackground(dr);

                b = Bitmap.createBitmap(rootView2.getWidth(), rootView2.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas2 = new Canvas(b);
                rootView2.draw(canvas2);
            }

            // Save the rendered icon as PNG in the app's private directory
            String bitmapName = WidgetConfig.folderKeyPrefix + oneTrigger.id + ".png";
            // The name is the folder key prefix plus the trigger id, so each render overwrites
            // that trigger's previous PNG. PNG is lossless, so the quality argument of 100 has no
            // effect.
            File directory = context.getDir(WidgetConfig.prerenderDirName, Context.MODE_PRIVATE);
            File file = new File(directory, bitmapName);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } finally {
                    // Closing in finally releases the stream even when compress or flush throws;
                    // that exception then reaches the outer catch.
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
