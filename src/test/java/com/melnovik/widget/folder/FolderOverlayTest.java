/*
 * Drives the folder widget end to end. setUp installs two launchable packages, makes profile Home
 * and places a folder widget for it. Each test stores triggers and marks some active; tapWidget
 * then clicks the widget's view and builds whichever folder activity the started intent names. The
 * tests work on the pager's pages, each a RecyclerView of one trigger's apps, and check launches,
 * saved edits and dimming. Only one folder is open at a time, because tapWidget destroys the
 * previous one through tearDown. AsyncTask work runs inline, so pages are filled once settle has
 * run the looper.
 */
package com.melnovik.widget.folder;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.R;
import com.melnovik.model.ShortcutInfo;
import com.melnovik.model.TriggerRule;
import com.melnovik.trigger.EngineFixture;
import com.melnovik.views.ScrollableViewPager;
import com.melnovik.widget.WidgetBroadcaster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderOverlayTest {

    private final EngineFixture fx = new EngineFixture();
    /**
     * Id of profile Home, owner of the widget and of every trigger the trigger helper makes.
     */
    private long home;
    /**
     * The placed widget whose view tapWidget clicks.
     */
    private int widgetId;
    /**
     * The folder currently open, kept so tapWidget and tearDown can destroy it.
     */
    private ActivityController<? extends Activity> opened;

    @Before
    public void setUp() {
        // Async work runs inline on the calling thread, so loads finish within the call that
        // starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("com.example.mail");
        install("com.example.maps");
        home = fx.profile("Home");
        widgetId = fx.placeWidget(home);
    }

    private void install(String pkg) {
        ShadowPackageManager pm = shadowOf(fx.app.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // A main activity with a launcher filter lets the package resolve as a launchable app.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private TriggerRule trigger(String name, int type, String... apps) {
        // Every helper trigger has params {"1"} and belongs to Home; the store's id is written
        // back so tests can mark it active and look it up.
        TriggerRule rule = new TriggerRule(name, true, type, new String[]{"1"}, apps, true, home);
        rule.id = fx.manager.triggerStore.insertTrigger(rule);
        return rule;
    }

    private static void settle() {
        // Two seconds of looper time, enough here for the folder's posted work and animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps the placed widget and starts the folder activity its PendingIntent names. */
    private Activity tapWidget() {
        // Closes any folder left from an earlier call first.
        tearDown();
        // Pushes fresh views to the folder widgets; the idle runs that update before the click.
        WidgetBroadcaster.notifyAllFolderWidgets(fx.app);
        ShadowLooper.idleMainLooper();
        shadowOf(AppWidgetManager.getInstance(fx.app)).getViewFor(widgetId).findViewById(R.id.ll_root).performClick();
        Intent intent = shadowOf(fx.app).getNextStartedActivity();
        // The started component decides the activity: OnSiteFolderActivity, else
        // CenterFolderActivity.
        Class<? extends Activity> type = intent.getComponent().getClassName().equals(OnSiteFolderActivity.class.getName())
                ? OnSiteFolderActivity.class : CenterFolderActivity.class;
        // Built with the widget's own intent, so the folder reads the extras the click delivered.
        opened = Robolectric.buildActivity(type, intent).setup();
        settle();
        return opened.get();
    }

    /** Destroying the folder unregisters its status receiver from the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        if (opened != null) opened.pause().stop().destroy();
    }

    private static ScrollableViewPager pager(Activity folder) {
        return folder.findViewById(R.id.vp_pager);
    }

    /** The grid page of the pager whose trigger lists this many apps. */
    private static RecyclerView page(Activity folder, int appCount) {
        // Matches by item count, so with two pages of equal count the first in child order is
        // returned.
        ViewGroup pager = pager(folder);
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView grid = (RecyclerView) pager.getChildAt(i);
            if (grid.getAdapter().getItemCount() == appCount) return grid;
        }
        throw new AssertionError("no page with " + appCount + " apps");
    }

    private static TextView title(Activity folder) {
        return folder.findViewById(R.id.tv_trigger_name);
    }

    @Test
    public void tapOpensOnePagePerActiveTriggerPlusTheDefaultInTheWidgetsOrder() {
        TriggerRule music = trigger("Music", 1, "com.example.mail");
        TriggerRule office = trigger("Office", 4, "com.example.mail");
        trigger("Idle", 2, "com.example.mail");
        // Idle stays inactive and gets no page.
        fx.manager.setActiveTriggerIds(new LinkedHashSet<>(Arrays.asList(music.id, office.id)));

        Activity folder = tapWidget();
        assertTrue(folder instanceof OnSiteFolderActivity);
        ScrollableViewPager pager = pager(folder);
        assertEquals(3, pager.getAdapter().getCount());
        // Office comes before Music although Music was inserted and listed first in the active
        // set; the profile's own page, titled Home, is last.
        assertEquals("Office", pager.getAdapter().getPageTitle(0));
        assertEquals("Music", pager.getAdapter().getPageTitle(1));
        assertEquals("Home", pager.getAdapter().getPageTitle(2));
        assertEquals("Office", title(folder).getText().toString());
        // The title carries the type 4 icon of the current trigger, while the profile page shows
        // none.
        assertEquals(R.drawable.trigger_4_regular_18, shadowOf(title(folder).getCompoundDrawables()[0]).getCreatedFromResId());

        // Changing page updates the title to that page's trigger.
        pager.setCurrentItem(2);
        assertEquals("Home", title(folder).getText().toString());
        assertNull(title(folder).getCompoundDrawables()[0]);
    }

    @Test
    public void centredStyleOpensTheCenterFolderWithTheSamePagesAlsoWithTheScaleAnimation() {
        // Style 1 selects the centred folder, which must open with the same page set under the
        // scale animation.
        fx.manager.getPrefs().setIntPref("folderwidget_style", 1);
        fx.manager.getPrefs().setIntPref("folder_expand_animation", CenterFolderActivity.TYPE_SCALE);
        TriggerRule office = trigger("Office", 4, "com.example.mail");
        fx.manager.setActiveTriggerIds(new LinkedHashSet<>(Arrays.asList(office.id)));

        Activity folder = tapWidget();
        assertTrue(folder instanceof CenterFolderActivity);
        assertEquals(2, pager(folder).getAdapter().getCount());
        assertEquals("Office", title(folder).getText().toString());
    }

    @Test
    public void tappingAnAppOrAShortcutLaunchesItAndClosesTheFolder() {
        // Built by hand so the shortcut is attached before insert; sc:5 refers to the ShortcutInfo
        // whose id is 5.
        TriggerRule office = new TriggerRule("Office", true, 4, new String[]{"1"}, new String[]{"sc:5", "com.example.maps"}, true, home);
        ShortcutInfo route = new ShortcutInfo();
        route.id = 5;
        route.name = "Route";
        route.intent = new Intent(Intent.ACTION_VIEW).setClassName("com.example.maps", "com.example.maps.Main");
        office.shortcuts.add(route);
        office.id = fx.manager.triggerStore.insertTrigger(office);
        fx.manager.setActiveTriggerIds(new LinkedHashSet<>(Arrays.asList(office.id)));

        Activity folder = tapWidget();
        // Item 0 is the shortcut and launches its stored ACTION_VIEW intent, after which the
        // folder finishes.
        page(folder, 2).getChildAt(0).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(folder).getNextStartedActivity().getAction());
        assertTrue(folder.isFinishing());

        folder = tapWidget();
        // Item 1 is Maps, launched with ACTION_MAIN for its package.
        page(folder, 2).getChildAt(1).performClick();
        Intent launched = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launched.getAction());
        assertEquals("com.example.maps", launched.getComponent().getPackageName());
        assertTrue(folder.isFinishing());
    }

    @Test
    public void longPressReordersTheTriggersAppsAndSavesThem() {
        TriggerRule office = trigger("Office", 4, "com.example.mail", "com.example.maps");
        fx.manager.setActiveTriggerIds(new LinkedHashSet<>(Arrays.asList(office.id)));
        Activity folder = tapWidget();

        page(folder, 2).getChildAt(0).performLongClick();
        settle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getCustomView().findViewById(R.id.aslv_applist);
        assertEquals(2, list.getCount());
        // The list's long-click listener is called directly to start the drag on the first row;
        // one move event onto the second row then reorders them before positive saves.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        View second = list.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // The point lies 5 px inside the second row's top-left corner.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, second.getLeft() + 5, second.getTop() + 5, 0));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();

        assertArrayEquals(new String[]{"com.example.maps", "com.example.mail"},
                fx.manager.triggerStore.getTriggerMapForProfile(home).get(office.id).apps);
    }

    @Test
    public void tappingTheTitleRenamesTheTrigger() {
        TriggerRule office = trigger("Office", 4, "com.example.mail");
        fx.manager.setActiveTriggerIds(new LinkedHashSet<>(Arrays.asList(office.id)));
        Activity folder = tapWidget();

        title(folder).performClick();
        settle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Desk");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();

        // The rename reaches both the stored trigger and the open folder's title.
        assertEquals("Desk", fx.manager.triggerStore.getTriggerMapForProfile(home).get(office.id).name);
        assertEquals("Desk", title(folder).getText().toString());
    }

    @Test
    public void touchingOutsideClosesTheFolderButTouchingItsEdgeDoesNot() {
        Activity folder = tapWidget();
        ViewGroup root = folder.findViewById(R.id.fl_root);
        View container = folder.findViewById(R.id.fl_folder_container);
        // Two pixels inside the container's top-left, with its translation added because getLeft
        // and getTop leave it out; this touch must not close the folder.
        touch(root, container.getLeft() + container.getTranslationX() + 2, container.getTop() + container.getTranslationY() + 2);
        settle();
        assertFalse(folder.isFinishing());

        // A touch at 1,1 lies outside the container; the folder finishes only after the looper
        // runs, so the close is posted rather than immediate.
        touch(root, 1, 1);
        assertFalse(folder.isFinishing());
        settle();
        assertTrue(folder.isFinishing());
    }

    /**
     * DOWN and UP at one point and instant.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTriggerThatGoesInactiveWhileOpenIsDimmed() {
        TriggerRule office = trigger("Office", 4, "com.example.mail", "com.example.maps");
        fx.manager.setActiveTriggerIds(new LinkedHashSet<>(Arrays.asList(office.id)));
        Activity folder = tapWidget();
        assertEquals(1f, page(folder, 2).getAlpha(), 0f);

        // No trigger is active any more, and the broadcast makes the open folder check again.
        fx.manager.setActiveTriggerIds(new LinkedHashSet<Long>());
        LocalBroadcastManager.getInstance(fx.app).sendBroadcast(new Intent("trigger_status_changed"));
        settle();
        // Office's page is dimmed to 0.6 while the other page, with one item, stays at full alpha.
        assertEquals(0.6f, page(folder, 2).getAlpha(), 0f);
        assertEquals(1f, page(folder, 1).getAlpha(), 0f);
    }

    @Test
    public void aShortcutKeyWithoutItsShortcutNeitherCrashesTheFolderNorLaunches() {
        // sc:99 names no stored shortcut.
        TriggerRule office = trigger("Office", 4, "sc:99", "com.example.mail");
        fx.manager.setActiveTriggerIds(new LinkedHashSet<>(Arrays.asList(office.id)));
        Activity folder = tapWidget();

        // Tapping it starts nothing, yet the folder still closes.
        page(folder, 2).getChildAt(0).performClick();
        assertNull(shadowOf(folder).getNextStartedActivity());
        assertTrue(folder.isFinishing());
    }

    @Test
    public void rebindingAnItemKeepsItsIconBackPlate() {
        // An icon pack set to the app's own package with back bg_circle_shape and scale 0.8 gives
        // each item a back plate.
        fx.manager.getPrefs().saveIconPack(fx.app.getPackageName(), "bg_circle_shape", 0.8f);
        TriggerRule office = trigger("Office", 4, "com.example.mail");
        fx.manager.setActiveTriggerIds(new LinkedHashSet<>(Arrays.asList(office.id)));
        Activity folder = tapWidget();
        RecyclerView grid = page(folder, 1);
        ImageView plate = grid.getChildAt(0).findViewById(R.id.iv_app_icon_background);
        assertNotNull(plate.getDrawable());

        // Rebinding every item must draw the plate again.
        grid.getAdapter().notifyDataSetChanged();
        settle();
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.iv_app_icon_background)).getDrawable());
    }
}
