/*
 * Picks three integer modes for a launcher package by running exact package-name tests from top to
 * bottom and returning the first match. Unmatched names get all zeros. Unlike the Sony entry in
 * LauncherBehavior, the Sony result here does not depend on the API level.
 */
package com.melnovik.config;

public class LauncherFlags {
    public int expandedFolderStyle;
    public int expandAnimation;
    public int alignMode;

    /**
     * The third argument, align, is stored in alignMode.
     */
    public LauncherFlags(int expandedFolderStyle, int expandAnimation, int align){
        this.expandedFolderStyle = expandedFolderStyle;
        this.expandAnimation = expandAnimation;
        this.alignMode = align;
    }

    /**
     * packageName must be non-null, because each branch calls equals on it. For example,
     * com.htc.launcher returns expandedFolderStyle 1, expandAnimation 1 and alignMode 2.
     */
    public static LauncherFlags forLauncherPackage(String packageName){
        if (packageName.equals("com.google.android.googlequicksearchbox")) {
            return new LauncherFlags(0, 0, 0); //NOW Launcher
        } else if (packageName.equals("com.android.launcher")) {
            return new LauncherFlags(0, 1, 2);
        } else if (packageName.equals("com.android.launcher3")) {
            return new LauncherFlags(0, 1, 2);
        } else if (packageName.equals("com.android.launcher3")) {
            return new LauncherFlags(0, 0, 0);
        } else if (packageName.equals("com.sec.android.app.launcher")) {
            return new LauncherFlags(1, 1, 1); //samsung
        } else if (packageName.equals("com.huawei.android.launcher")) {
            return new LauncherFlags(1, 1, 1); //huawei
        } else if (packageName.equals("com.lge.launcher2")) {
            return new LauncherFlags(0, 1, 1); //lg4
        } else if (packageName.equals("com.lge.launcher3")) {
            return new LauncherFlags(1, 1, 0); //lg 5
        } else if (packageName.equals("com.htc.launcher")) {
            return new LauncherFlags(1, 1, 2); //HTC
        } else if (packageName.equals("com.sonyericsson.home")) {
            return new LauncherFlags(1, 1, 0); //Sony
        } else {
            //All others
            return new LauncherFlags(0, 0, 0);
        }

    }

}
