/*
 * Drives the app's list screens the way a user would, on top of the engine fixture's stores. The
 * constructor marks setup as completed before any screen starts. start builds MainActivity and
 * idles. Every tap, dialog button or menu pick is followed by idle, which runs queued main-looper
 * work and advances the clock by 100 ms. waitFor repeats that with short real sleeps, so
 * background loads can finish before row looks for a list row by its text.
 */
package com.melnovik.triggers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.MainActivity;
import com.melnovik.R;
import com.melnovik.model.TriggerRule;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.trigger.EngineFixture;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's stored state and its list screens as a user drives them: seed profiles and triggers,
 * start the screen, tap rows, dialogs and menus, wait for the background loads.
 */
public class ListScreens extends EngineFixture {

    public ListScreens() {
        // Set here so every screen started later sees setup as completed.
        PreferencesStore.getInstance(app).setBooleanPref("setup_completed", true);
    }

    public void pref(String key, boolean value) {
        PreferencesStore.getInstance(app).setBooleanPref(key, value);
    }

    /** A launchable app as the launcher lists it. */
    public void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The resolve info is registered for the MAIN and LAUNCHER intent, so queries for
        // launchable apps return this package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolveInfo(packageName, label));
    }

    public static ResolveInfo resolveInfo(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // The activity name is the package with .Main appended, for example com.chat.Main.
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    public MainActivity start() {
        // setup takes the activity through create, start and resume and makes it visible; the idle
        // then runs what those callbacks posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper (and its frames) until the condition holds, while background tasks finish. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            // At most 300 rounds of a 10 ms sleep and a 100 ms looper advance, so the wait is
            // about 3 s of real time and 30 s of looper time.
            for (int i = 0; i < 300; i++) {
                idle();
                if (condition.call()) return;
                // The real sleep gives background threads time to post their results to the main
                // looper.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // A failing condition or an interrupted sleep becomes an AssertionError carrying the
            // cause, so the test fails with it.
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
        // idleMainLooper runs only tasks already due; idleFor also moves the clock 100 ms so
        // delayed posts such as frames and animations run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public TriggerRule stored(long triggerId) {
        return manager.triggerStore.getTrigger(triggerId);
    }

    /** The list row that shows this name, once the list has loaded it. */
    public static View row(final Activity activity, final int listId, final String name) {
        // A one-slot array lets the anonymous Callable hand its result back out.
        final View[] found = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(listId);
                // The list may not be inflated yet, so the wait simply continues.
                if (list == null) return false;
                for (int i = 0; i < list.getChildCount(); i++) {
                    // Only children currently laid out are searched, and the last matching child
                    // wins.
                    if (findByText(list.getChildAt(i), name) != null) found[0] = list.getChildAt(i);
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    public static void tap(View row, int viewId) {
        row.findViewById(viewId).performClick();
        idle();
    }

    public static View findByText(View view, String text) {
        // The whole text must equal the name exactly; a partial match does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static MaterialDialog dialog() {
        idle();
        // The cast assumes the latest dialog is a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    public static void positive(Dialog dialog) {
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Taps the row of a dialog's list (a RecyclerView row) that shows this text. */
    public static void tapItem(Dialog dialog, String text) {
        // The search covers the dialog's whole decor view, and the loop climbs to the view whose
        // parent is the RecyclerView, which is the row itself.
        View view = findByText(dialog.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Opens a row's overflow menu and picks the item at this position. */
    public static void menu(View row, int position) {
        tap(row, R.id.v_menu);
        // The tap on v_menu is expected to open a popup, and the latest one is taken as the row's
        // menu.
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // The click goes through the list's item click handling with a null view and id 0, so
        // position alone selects the item.
        items.performItemClick(null, position, 0);
        idle();
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers the activity's pending permission request as the system does. */
    public static void answerPermission(Activity activity, int requestCode, String permission, int result) {
        // One permission and one result, packed under the extra keys that the activity's
        // permission result handling reads.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Called by reflection, so onRequestPermissionsResult receives the request code and this
        // data as if the system had answered.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(Intent.class, data));
        idle();
    }

    public static void touch(View view, int action, View at) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to MotionEvent's pool and must not be used after this.
        event.recycle();
    }
}
