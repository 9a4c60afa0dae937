/*
 * Maps a launcher package name to three on/off switches by running exact package-name tests from
 * top to bottom and returning the first match. Names that match no test get useCustomIcons true
 * and the other two false. Each call builds a new object with public, mutable fields, so a caller
 * can change its copy without affecting later lookups.
 */
package com.melnovik.config;

import android.os.Build;

public class LauncherBehavior {
    public boolean useCustomIcons;
    public boolean hideLabels;
    public boolean tintFolders;

    /**
     * The arguments follow field order: c sets useCustomIcons, h sets hideLabels and t sets
     * tintFolders.
     */
    public LauncherBehavior(boolean c, boolean h, boolean t){
        useCustomIcons = c;
        hideLabels = h;
        tintFolders = t;
    }

    /**
     * packageName must not be null, since every test calls equals on it. Matching is exact and
     * case-sensitive. For example, com.sec.android.app.launcher yields useCustomIcons false,
     * hideLabels false and tintFolders true.
     */
    public static LauncherBehavior behaviorForLauncher(String packageName){
        if (packageName.equals("com.google.android.googlequicksearchbox")){
            return new LauncherBehavior(true, false, false); //NOW Launcher
        } else if (packageName.equals("com.android.launcher")) {
            return new LauncherBehavior(false, false, false);
        } else if (packageName.equals("com.android.launcher3")) {
            return new LauncherBehavior(false, false, false);
        } else if (packageName.equals("com.android.launcher3")) {
            return new LauncherBehavior(true, false, false);
        } else if (packageName.equals("com.sec.android.app.launcher")) {
            return new LauncherBehavior(false, false, true); //Samsung
        } else if (packageName.equals("com.huawei.android.launcher")) {
            return new LauncherBehavior(false, false, false); //Huawei
        } else if (packageName.equals("com.lge.launcher2")) {
            return new LauncherBehavior(false, false, false); //lg4
        } else if (packageName.equals("com.lge.launcher3")) {
            return new LauncherBehavior(false, false, true); //lg5
        } else if (packageName.equals("com.htc.launcher")) {
            return new LauncherBehavior(false, false, true); //HTC
        } else if (packageName.equals("com.sonyericsson.home")) {
            //Sony, depends on the Android version
            if (Build.VERSION.SDK_INT < 23){
                // Below API 23, Sony gets custom icons with hidden labels. From API 23 on, all
                // three switches are false, the same as the stock com.android.launcher entries.
                return new LauncherBehavior(true, true, false);
            } else {
                return new LauncherBehavior(false, false, false);
            }
        } else if (packageName.equals("com.cyanogenport.trebuchet")) {
            return new LauncherBehavior(true, true, false);
        } else if (packageName.equals("com.google.android.launcher")) {
            return new LauncherBehavior(true, false, false);
        } else if ((packageName.equals("com.teslacoilsw.launcher.prime")) || (packageName.equals("com.teslacoilsw.launcher"))) {
            //Nova Launcher
            return new LauncherBehavior(true, false, false);
        } else if ((packageName.equals("com.anddoes.launcher.pro")) || (packageName.equals("com.anddoes.launcher"))) {
            //APEX Launcher
            return new LauncherBehavior(true, false, false);
        } else if (packageName.equals("com.actionlauncher.playstore")) {
            //Action Launcher
            return new LauncherBehavior(true, false, false);
        } else {
            //All others
            return new LauncherBehavior(true, false, false);
        }

    }

}
