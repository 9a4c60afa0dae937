/*
 * Resolves an icon pack's Resources once per pack switch and serves drawables from them.
 * getItemIcon falls back from the pack's mapped drawable to the installed app's icon, then to the
 * system default. The PackageManager comes from the constructor's context and is kept for every
 * later lookup.
 */
package com.melnovik.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.melnovik.model.IconHolder;
import com.melnovik.model.TriggerRule;

/**
 * Drawables of the chosen icon pack by name, and a rule's app icons as the pack maps them (the
 * mapping is kept in the rule's extras, app package -> drawable name).
 */
public class PackageResources {

    private final PackageManager packageManager;
    private String packageName;
    private Resources resources;

    public PackageResources(Context context, String packageName) {
        this.packageManager = context.getPackageManager();
        setPackageName(packageName);
    }

    /**
     * Switches to another icon pack; null (or a pack no longer installed) means none.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        // Resources are cleared first, so a failed lookup never leaves the previous pack's
        // resources paired with a new name.
        this.resources = null;
        if (packageName != null) {
            try {
                resources = packageManager.getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // After a failed lookup both fields are null, so the instance acts as if no pack
                // was chosen.
                this.packageName = null;
            }
        }
    }

    /**
     * The pack's drawable of this name; null without a pack or such a drawable.
     */
    public Drawable getDrawable(Context context, String name) {
        return IconPack.packDrawable(resources, packageName, name);
    }

    /**
     * The app's icon in this rule: the pack's (enabled) or the app's own (not enabled), the
     * system's default icon for an app no longer installed. Never null.
     */
    public IconHolder getItemIcon(Context context, TriggerRule rule, String appPackage) {
        // The drawable name comes from the rule's extras for this app; without an entry, the name
        // passed on is null.
        Drawable icon = getDrawable(context, rule.extras.get(appPackage));
        if (icon != null) {
            // The true flag marks an icon that came from the pack.
            return new IconHolder(icon, true);
        }
        try {
            icon = packageManager.getApplicationIcon(appPackage);
        } catch (PackageManager.NameNotFoundException e) {
            icon = packageManager.getDefaultActivityIcon();
        }
        return new IconHolder(icon, false);
    }

    public Drawable getItemDrawable(Context context, TriggerRule rule, String appPackage) {
        // Drops the pack flag and keeps only the drawable.
        return getItemIcon(context, rule, appPackage).icon;
    }
}
