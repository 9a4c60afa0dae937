package com.melnovik.config;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.melnovik.R;

/**
 * How to read appLayoutConfig depends on appLayoutType. Types 0 and 1 hold ARGB colours, and types 2
 * to 5 hold small integers such as {25, 60}. The constructor keeps the caller's arrays, so later
 * changes to those arrays show through here.
 */
public class FolderStyle {
    public int appLayoutType = -1;
    public int[] appLayoutConfig = null;
    public int backgroundType = -1;
    public int[] backgroundConfig = null;

    public FolderStyle(int appLayoutType, int[] appLayoutConfig, int backgroundType, int[] backgroundConfig) {
        this.appLayoutType = appLayoutType;
        this.appLayoutConfig = appLayoutConfig;
        this.backgroundType = backgroundType;
        this.backgroundConfig = backgroundConfig;
    }

    /**
     * Matching is exact and case-sensitive, and a null name throws NullPointerException. The
     * context is used only to resolve colour resources. The list of packages here is not the same
     * as in LauncherFlags or LauncherBehavior, so adding a launcher means updating each one.
     */
    public static FolderStyle styleForLauncher(Context context, String packageName){

        if (packageName.equals("com.google.android.googlequicksearchbox")){
            //NOW Launcher
            return new FolderStyle(0, new int[]{Color.TRANSPARENT}, 0, new int[]{
                    ContextCompat.getColor(context, R.color.caf_default_folder_background_now),
                    100, 0, 0xffffffff });

        } else if (packageName.equals("com.android.launcher")) {
            //AOSP Launcher
            return new FolderStyle(0, new int[]{Color.TRANSPARENT}, 0, new int[]{
                    ContextCompat.getColor(context, R.color.caf_default_folder_background_now),
                    100, 0, 0xffffffff  });

        } else if (packageName.equals("com.android.launcher3")) {
            //AOSP Launcher3
            return new FolderStyle(0, new int[]{Color.TRANSPARENT}, 0, new int[]{
                    ContextCompat.getColor(context, R.color.caf_default_folder_background_now),
                    100, 0, 0xffffffff  });

        } else if (packageName.equals("com.google.android.apps.nexuslauncher")) {
            //Pixel Launcher
            return new FolderStyle(1, new int[]{Color.parseColor("#99F5F5F5"),
                    Color.parseColor("#FFF0F0F0")}, 0, new int[]{
                    ContextCompat.getColor(context, R.color.caf_default_folder_background_now),
                    100, 0, 0xffffffff  });

        } else if (packageName.equals("com.htc.launcher")) {
            //HTC Launcher
            if (Build.VERSION.SDK_INT < 23) {
                // Below API 23 the second backgroundConfig entry is 0 and the last colour is
                // #28FFFFFF. From API 23 on they are 20 and #14FFFFFF.
                return new FolderStyle(2, new int[]{25, 60}, 0, new int[]{
                        Color.parseColor("#9A000000"),
                        0, 5, Color.parseColor("#28FFFFFF")});
            } else {
                return new FolderStyle(2, new int[]{25, 60}, 0, new int[]{
                        Color.parseColor("#9A000000"),
                        20, 5, Color.parseColor("#14FFFFFF")});
            }

        } else if (packageName.equals("com.huawei.android.launcher")) {
            //EMUI launcher
            return new FolderStyle(3, new int[]{35, 60}, 2, new int[]{});
        } else if (packageName.equals("com.lge.launcher2")) {
            //lg4
            return new FolderStyle(2, new int[]{40, 50}, 0, new int[]{
                    Color.parseColor("#4F627F"),
                    5, 0, Color.parseColor("#FFFFFF")});
        } else if (packageName.equals("com.lge.launcher3")) {
            //lg5
            return new FolderStyle(2, new int[]{40, 50}, 1, new int[]{
                    Color.parseColor("#B9B9B9"),
                    30});
        } else if (packageName.equals("com.sonyericsson.home")) {
            //sony
            if (Build.VERSION.SDK_INT < 23) {
                // Between the two API branches only the first appLayoutConfig entry and the
                // backgroundConfig colour change.
                return new FolderStyle(2, new int[]{20, 40}, 0, new int[]{
                        Color.parseColor("#1EFFFFFF"),
                        15, 0, Color.parseColor("#FFFFFF")});
            } else {
                return new FolderStyle(2, new int[]{10, 40}, 0, new int[]{
                        Color.parseColor("#8CFFFFFF"),
                        15, 0, Color.parseColor("#FFFFFF")});
            }

        } else if (packageName.equals("com.sec.android.app.launcher")) {
            //Samsung
            return new FolderStyle(4, new int[]{70, 50}, 3, new int[]{});
        } else if (packageName.equals("com.cyanogenport.trebuchet")) {
            //Pure CM
            return new FolderStyle(2, new int[]{10, 40}, 0, new int[]{
                    Color.parseColor("#66FFFFFF"), 20, 0, Color.parseColor
                    ("#FFFFFF")});
        } else if (packageName.equals("com.teslacoilsw.launcher.prime") || packageName.equals("com.teslacoilsw.launcher")) {
            //Nova Launcher
            return new FolderStyle(0, new int[]{Color.TRANSPARENT}, 0, new int[]{
                    ContextCompat.getColor(context, R.color.caf_default_folder_background_now),
                    100, 0, 0xffffffff  });


        } else if (packageName.equals("com.anddoes.launcher.pro") || packageName.equals("com.anddoes.launcher")) {
            //APEX Launcher
            return new FolderStyle(0, new int[]{Color.TRANSPARENT}, 0, new int[]{
                    ContextCompat.getColor(context, R.color.caf_default_folder_background_now),
                    100, 0, 0xffffffff  });


        } else if (packageName.equals("com.actionlauncher.playstore")) {
            //Action Launcher
            return new FolderStyle(0, new int[]{Color.TRANSPARENT}, 0, new int[]{
                    ContextCompat.getColor(context, R.color.caf_default_folder_background_now),
                    100, 0, 0xffffffff  });

        } else {
            // This fallback is the only style with three appLayoutConfig entries. It uses
            // caf_default_folder_background instead of the _now variant, and its last
            // backgroundConfig entry is black.
            return new FolderStyle(5, new int[]{70, 50, 3}, 0, new int[]{
                    
                    ContextCompat.getColor(context, R.color.caf_default_folder_background),
                    100, 0, 0xff000000 
            });
        }
    }


}
