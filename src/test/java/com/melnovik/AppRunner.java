/*
 * A manual driver rather than a check: it registers a home activity, builds the first intent from
 * system properties, then walks up to four screens. Each screen is built to resumed, its visible
 * text is printed and its decor view is drawn to target/screen-N.png. The next screen comes from
 * the activity the screen started by itself, or from clicking the view named for that screen and
 * polling. It is followed only when that intent names a component and the current activity is
 * finishing.
 */
package com.melnovik;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric: the launcher activity as Android resolves it from the manifest
 * (or -Dapp.activity=com.melnovik.SomeActivity with -Dapp.extras=key=value,key=value), runs it to resumed,
 * follows the activities it hands on to, prints the text each screen shows and saves a PNG of it under target/.
 * -Dapp.clicks=id,id clicks the view with that id name on screen 1, 2, ... and follows where it leads.
 * Run: mvn -q test -Dtest=AppRunner [-Dapp.activity=...] [-Dapp.extras=...] [-Dapp.clicks=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    @Test
    public void start() throws Exception {
        // the device's home app, which a real device always has and the app's setup looks up
        ComponentName home = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        // Adds the home component with a MAIN, HOME and DEFAULT filter, so home-intent lookups in
        // the app find an activity.
        ShadowPackageManager packages = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(home, homeFilter);

        Intent intent;
        String name = System.getProperty("app.activity", "");
        // With no property, the app's launcher activity is resolved within its own package; if the
        // manifest declares none, info is null and this throws.
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
            intent = main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        // Example: "n=5,on=true,t=x" puts int 5, boolean true and string "x". Only the first '='
        // splits, so "k=a=b" has value "a=b". Pairs without '=' are skipped, including the single
        // empty entry when the property is unset. A number outside int range makes parseInt throw.
        for (String pair : System.getProperty("app.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
            else if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        // Keeps empty entries, so the position still matches the screen: ",bt_save" clicks nothing
        // on screen 1 and bt_save on screen 2.
        String[] clicks = System.getProperty("app.clicks", "").split(",", -1);
        for (int screen = 1; intent != null && screen <= 4; screen++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("== screen " + screen + ": " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            printText(root);
            File png = new File("target/screen-" + screen + ".png");
            save(root, png);
            System.out.println("== saved " + png.getAbsolutePath());
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            // Clicks only when the screen has not already started something and a non-empty id
            // name is given for this screen.
            if (next == null && screen <= clicks.length && !clicks[screen - 1].isEmpty()) {
                // Looks the id up by its resource name in the app package, which is why the
                // property takes names rather than numbers.
                int id = activity.getResources().getIdentifier(clicks[screen - 1], "id", activity.getPackageName());
                System.out.println("== click " + clicks[screen - 1]);
                activity.findViewById(id).performClick();
                // the screen's background work runs on AsyncTask threads: wait for what it hands on
                for (int wait = 0; wait < 100 && next == null; wait++) {
                    ShadowLooper.idleMainLooper();
                    next = Shadows.shadowOf(activity).getNextStartedActivity();
                    if (next == null) Thread.sleep(50);
                }
            }
            if (next != null) System.out.println("== it started " + next.getComponent());
            // An intent without a component, or an activity that stays open, ends the walk.
            intent = next != null && next.getComponent() != null && activity.isFinishing() ? next : null;
        }
    }

    /**
     * Depth-first walk; a view that is not VISIBLE is skipped together with all its children.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
        }
    }

    private static void save(View root, File file) throws Exception {
        // A root that was never laid out has size 0, so a 480x800 bitmap is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path always has the target parent, which is created relative to the working
        // directory before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
