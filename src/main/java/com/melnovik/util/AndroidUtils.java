package com.melnovik.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.WindowManager;

import com.melnovik.model.LabeledItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AndroidUtils {

    /**
     * Intent actions and categories by which launchers find installed icon packs.
     */
    private static final String[] THEME_ACTIONS = {
            "org.adw.launcher.THEMES",
            "com.gau.go.launcherex.theme",
            "com.novalauncher.THEME",
            "com.teslacoilsw.launcher.THEME",
            "com.anddoes.launcher.THEME"
    };
    private static final String THEME_CATEGORY = "com.fede.launcher.THEME_ICONPACK";

    public static int dpToPx(Resources resources, float dp) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    public static int pxToDp(Resources resources, int px) {
        return Math.round(px / resources.getDisplayMetrics().density);
    }

    /**
     * Height of the system status bar in px, 0 when the platform names none.
     */
    public static int getStatusBarHeight(Resources resources) {
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Height of the display in px, as apps see it.
     */
    public static int getScreenHeight(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size.y;
    }

    /**
     * Resource ids by name within this app; 0 when there is none.
     */
    public static int getDrawableResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getStringResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getIdResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * The colour made opaque; its alpha is applied to the view separately.
     */
    public static int stripAlpha(int color) {
        return color | 0xFF000000;
    }

    public static Integer[] boxInts(int[] values) {
        Integer[] boxed = new Integer[values.length];
        for (int i = 0; i < values.length; i++) {
            boxed[i] = values[i];
        }
        return boxed;
    }

    public static int[] unboxInts(Collection<Integer> values) {
        int[] unboxed = new int[values.size()];
        int i = 0;
        for (Integer value : values) {
            unboxed[i++] = value;
        }
        return unboxed;
    }

    /**
     * Apps with a launcher activity, keyed by package name; value = package, name = label.
     */
    public static HashMap<String, LabeledItem> getLaunchableApps(PackageManager packageManager) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        HashMap<String, LabeledItem> apps = new HashMap<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
            String packageName = info.activityInfo.packageName;
            if (!apps.containsKey(packageName)) {
                LabeledItem item = new LabeledItem();
                item.value = packageName;
                item.name = info.loadLabel(packageManager).toString();
                apps.put(packageName, item);
            }
        }
        return apps;
    }

    /**
     * The launchable apps as a list sorted by label.
     */
    public static ArrayList<LabeledItem> getLaunchableAppList(PackageManager packageManager) {
        ArrayList<LabeledItem> apps = new ArrayList<>(getLaunchableApps(packageManager).values());
        Collections.sort(apps, new LabeledItem());
        return apps;
    }

    /**
     * Installed icon packs, one entry per package.
     */
    public static List<ResolveInfo> queryThemes(PackageManager packageManager) {
        ArrayList<Intent> intents = new ArrayList<>();
        for (String action : THEME_ACTIONS) {
            intents.add(new Intent(action));
        }
        Intent categoryIntent = new Intent(Intent.ACTION_MAIN);
        categoryIntent.addCategory(THEME_CATEGORY);
        intents.add(categoryIntent);

        ArrayList<ResolveInfo> themes = new ArrayList<>();
        HashSet<String> packages = new HashSet<>();
        for (Intent intent : intents) {
            for (ResolveInfo info : packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA)) {
                if (packages.add(info.activityInfo.applicationInfo.packageName)) {
                    themes.add(info);
                }
            }
        }
        return themes;
    }

    /**
     * Map zoom level at which a circle of radiusMeters fits into a square map of mapSizePx with a
     * small margin. At zoom 0 the equator (40075016.686 m) spans 256 dp, each level doubles it.
     */
    public static float computeZoomLevel(int mapSizePx, double radiusMeters) {
        double mapSizeDp = mapSizePx / Resources.getSystem().getDisplayMetrics().density;
        double metersPerDp = 2.4 * radiusMeters / mapSizeDp;
        return (float) (Math.log(40075016.686 / (256 * metersPerDp)) / Math.log(2));
    }
}
