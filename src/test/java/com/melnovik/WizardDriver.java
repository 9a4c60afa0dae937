/*
 * Drives the trigger list and the wizard through Robolectric controllers over one EngineFixture,
 * which holds two launcher apps and a profile. open() must run first. It builds the list, clicks
 * its FAB, starts the wizard from the captured intent and sets listController, wizardController
 * and wizard, which the other instance methods use. Views are found by walking the shown
 * hierarchy, and each tap is followed by idling the paused main looper so that posted work runs.
 * save() then backToList() finish the wizard and resume the list in a legal lifecycle order;
 * static helpers accept any root, such as a dialog's decor view.
 */
package com.melnovik;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melnovik.adapter.TriggerTypeAdapter;
import com.melnovik.backgroundservice.DalleTraBackgroundService;
import com.melnovik.model.TriggerRule;
import com.melnovik.trigger.EngineFixture;
import com.melnovik.views.config.TriggerConfigView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the create-trigger wizard as a user does: the FAB of a profile's trigger list, a row of
 * the type list, the config page, the app grid and the FAB that saves; then the list again.
 */
public class WizardDriver {

    /**
     * Each driver owns its fixture, so apps, the profile and stored triggers never cross between
     * drivers.
     */
    public final EngineFixture fx = new EngineFixture();
    public final long profile;
    public ActivityController<TriggerListActivity> listController;
    public ActivityController<CreateTriggerActivity> wizardController;
    public CreateTriggerActivity wizard;

    public WizardDriver() {
        // Background work (app list, saving, icons) runs at once, its results on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        installApp("com.example.mail", "Mail");
        installApp("com.example.maps", "Maps");
        profile = fx.profile("Home");
        fx.placeWidget(profile);
    }

    public void installApp(String pkg, String label) {
        // The ACTION_MAIN filter with CATEGORY_LAUNCHER makes the activity turn up in queries for
        // launchable apps, labelled with the non-localized label.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = shadowOf(fx.app.getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(fx.app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    public static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due within that
        // span, including delayed posts and AsyncTask results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the wizard with the FAB of the profile's trigger list and waits for the type list. */
    public CreateTriggerActivity open() {
        Intent listIntent = new Intent(fx.app, TriggerListActivity.class)
                .putExtra("profile_id", profile).putExtra("profile_name", "Home");
        listController = Robolectric.buildActivity(TriggerListActivity.class, listIntent).setup();
        listController.get().findViewById(R.id.fab).performClick();
        // Robolectric records a started activity instead of launching it, so the wizard is built
        // from the captured intent.
        Intent started = shadowOf(listController.get()).getNextStartedActivity();
        assertEquals(CreateTriggerActivity.class.getName(), started.getComponent().getClassName());
        // The list is paused and stopped, as when the wizard covers it, so that backToList can
        // later restart and resume it.
        listController.pause().stop();
        wizardController = Robolectric.buildActivity(CreateTriggerActivity.class, started).setup();
        wizard = wizardController.get();
        // Two seconds of idling let the type list load and lay out before a type is picked.
        idle(2000);
        return wizard;
    }

    /**
     * A pre-order, depth-first walk that collects matches in hierarchy order. isShown() is false
     * below any non-visible ancestor, so views on hidden pages or in gone rows are visited but
     * never collected.
     */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Every shown TextView subclass counts, such as buttons and edit fields.
        for (TextView view : find(root, TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    /** The trigger types page 0 shows, in order. */
    public List<Integer> shownTypes() {
        List<Integer> types = new ArrayList<>();
        RecyclerView list = typeList();
        // Only attached rows are read, which is why the tests ask for a screen tall enough to lay
        // out every type row.
        for (int i = 0; i < list.getChildCount(); i++) {
            types.add(((TriggerTypeAdapter.TypeViewHolder) list.getChildViewHolder(list.getChildAt(i))).typeId);
        }
        return types;
    }

    private RecyclerView typeList() {
        for (RecyclerView list : find(wizard.getWindow().getDecorView(), RecyclerView.class)) {
            // Returns the first shown list backed by TriggerTypeAdapter and skips any other list.
            if (list.getAdapter() instanceof TriggerTypeAdapter) return list;
        }
        throw new AssertionError("no trigger type list shown");
    }

    public void pickType(int type) {
        RecyclerView list = typeList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matching uses the type id held by the row's view holder, so it does not depend on
            // the row's text or position.
            if (((TriggerTypeAdapter.TypeViewHolder) list.getChildViewHolder(row)).typeId == type) {
                row.performClick();
                idle(1000);
                return;
            }
        }
        // The failure message lists the types that were shown, to tell a hidden type from a
        // missing one.
        throw new AssertionError("type " + type + " not offered: " + shownTypes());
    }

    public TriggerConfigView configView() {
        List<TriggerConfigView> views = find(wizard.getWindow().getDecorView(), TriggerConfigView.class);
        // Exactly one shown config view is expected; none or a second shown one fails here.
        assertEquals(1, views.size());
        return views.get(0);
    }

    public int page() {
        // Page 0 is the type list, 1 the config page and 2 the app grid, as the tests check.
        return ((android.support.v4.view.ViewPager) wizard.findViewById(R.id.vp_pager)).getCurrentItem();
    }

    /** A finger's down, moves and up through the window, from and to points in the view's own coordinates. */
    public static void drag(View view, float fromX, float fromY, float toX, float toY) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // Eleven events 20 ms apart: i = 0 is the down, 10 the up, the rest are moves. Each point
        // moves i/10 of the way; for example from x 0 to 100, event 5 is at x 50. The view's
        // window location is added because the events are dispatched at the root view.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action,
                    at[0] + fromX + (toX - fromX) * i / 10, at[1] + fromY + (toY - fromY) * i / 10, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        idle(1000);
    }

    public boolean fabShown() {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return wizard.findViewById(R.id.fab).getVisibility() == View.VISIBLE;
    }

    public void tapFab() {
        wizard.findViewById(R.id.fab).performClick();
        idle(1000);
    }

    public StickyGridHeadersGridView appGrid() {
        List<StickyGridHeadersGridView> grids = find(wizard.getWindow().getDecorView(), StickyGridHeadersGridView.class);
        assertEquals(1, grids.size());
        return grids.get(0);
    }

    /** Taps the grid cell of the app grid adapter's position (shortcuts, the add tile, then apps). */
    public void tapGridPosition(int position) {
        StickyGridHeadersGridView grid = appGrid();
        // The grid's adapter is the sticky-header wrapper, whose positions include header and
        // filler cells. translatePosition maps each wrapper position to the inner adapter position
        // in mPosition, and the first wrapper position with the wanted inner position gets
        // clicked, with a freshly built cell view.
        ListAdapter wrapper = grid.getAdapter();
        for (int p = 0; p < wrapper.getCount(); p++) {
            Object translated = ReflectionHelpers.callInstanceMethod(wrapper, "translatePosition",
                    ReflectionHelpers.ClassParameter.from(int.class, p));
            if ((int) ReflectionHelpers.getField(translated, "mPosition") == position) {
                grid.performItemClick(wrapper.getView(p, null, grid), p, wrapper.getItemId(p));
                idle(100);
                return;
            }
        }
        throw new AssertionError("no grid cell at " + position);
    }

    /** Taps the app of this package in the grid, counting the wizard's shortcuts before it. */
    public void tapApp(String pkg, int shortcuts) {
        List<String> packages = new ArrayList<>();
        // The wizard's own app list is read, so the index follows the order the grid was filled
        // in.
        for (com.melnovik.model.LabeledItem app : (List<com.melnovik.model.LabeledItem>) ReflectionHelpers.getField(wizard, "apps")) {
            packages.add(app.value);
        }
        // Worked: with 0 shortcuts and Mail at index 0, the position is 0 + 1 + 0 = 1, the cell
        // after the add tile.
        tapGridPosition(shortcuts + 1 + packages.indexOf(pkg));
    }

    /** Taps the row of this type in a dialog's type list (ExcludedTriggerDialog). */
    public static void pickTypeIn(View root, int type) {
        for (RecyclerView list : find(root, RecyclerView.class)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // The holder's class is checked first, because a dialog may hold lists with other
                // holders.
                if (list.getChildViewHolder(row) instanceof TriggerTypeAdapter.TypeViewHolder
                        && ((TriggerTypeAdapter.TypeViewHolder) list.getChildViewHolder(row)).typeId == type) {
                    row.performClick();
                    idle(500);
                    return;
                }
            }
        }
        throw new AssertionError("type " + type + " not offered");
    }

    /** Taps the first row of the list in a dialog (ShortcutSelectDialog). */
    public static void pickFirstRow(View root) {
        // Takes the first shown list and its row 0; it fails if no list or row is attached.
        RecyclerView list = find(root, RecyclerView.class).get(0);
        list.getChildAt(0).performClick();
        idle(500);
    }

    /** Taps a day cell of the timed config: 0-4 Mon-Fri, 5 Sat, 6 Sun. */
    public static void tapDay(View root, int day) {
        // Days 0-4 are the first row's children by index, and 5 and 6 are the second row's
        // children 0 and 1; for example, Sunday (6) is child 1 of the second row.
        ViewGroup row = (ViewGroup) root.findViewById(day < 5 ? R.id.ll_first_day_row : R.id.ll_second_day_row);
        row.getChildAt(day < 5 ? day : day - 5).performClick();
        idle(100);
    }

    public void tapDay(int day) {
        tapDay(configView(), day);
    }

    /** Grants the permission the wizard asked for, as the system dialog answers. */
    public void grantRequestedPermission() {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
        assertNotNull("a permission was requested", request);
        // The permissions are granted in the shadow app before the callback runs, so any
        // permission check the wizard makes in it passes.
        shadowOf(fx.app).grantPermissions(request.requestedPermissions);
        wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        idle(1000);
    }

    /** Saves with the FAB of the last page and returns the profile's only new trigger. */
    public TriggerRule save() {
        tapFab();
        // The extra idle lets the save's background result and the wizard's finishing run.
        idle(1000);
        assertTrue("wizard finished", wizard.isFinishing());
        TriggerRule saved = null;
        for (TriggerRule rule : fx.manager.triggerStore.getTriggersForProfile(profile)) {
            // Triggers of type 11 are passed over; a second trigger of any other type fails the
            // "one trigger saved" assertion.
            if (rule.type != 11) {
                assertEquals("one trigger saved", null, saved);
                saved = rule;
            }
        }
        assertNotNull("trigger saved for the profile", saved);
        return saved;
    }

    /** The first trigger starts the trigger service; later ones tell it with "trigger_changed". */
    public boolean serviceTold() {
        // getNextStartedService takes the next recorded start off the queue, even when the
        // broadcast alone already makes the result true.
        Intent started = shadowOf(fx.app).getNextStartedService();
        // && binds tighter than ||, so the component check applies only to a started service.
        return fx.localBroadcasts.contains("trigger_changed") || started != null
                && started.getComponent().getClassName().equals(DalleTraBackgroundService.class.getName());
    }

    /** Returns to the trigger list and gives the texts it shows. */
    public List<String> backToList() {
        // The wizard is destroyed before the list is restarted, matching the order of finishing it
        // and going back.
        wizardController.pause().stop().destroy();
        listController.restart().resume();
        // Idling lets the resumed list reload and show the new trigger before its texts are read.
        idle(2000);
        return texts(listController.get().getWindow().getDecorView());
    }
}
