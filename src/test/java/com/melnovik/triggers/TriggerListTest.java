/*
 * Robolectric tests that drive the start screen's trigger list through the ListScreens helpers.
 * Each test starts MainActivity over the profile and Music trigger from setUp, then taps a row's
 * view or menu entry. It answers the dialog that opens and rereads the stored trigger by id to
 * check what was saved. Dialogs are fetched after each tap and confirmed with positive, and idle
 * runs posted main-thread work between steps. A few tests build TriggerListAdapter or
 * GeofencePreview directly and replace the AsyncTask executor to decide when background loads run.
 */
package com.melnovik.triggers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.melnovik.MainActivity;
import com.melnovik.R;
import com.melnovik.WidgetHowToActivity;
import com.melnovik.adapter.TriggerListAdapter;
import com.melnovik.model.LabeledItem;
import com.melnovik.model.TriggerRule;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.util.PackageResources;
import com.melnovik.views.preview.GeofencePreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.melnovik.triggers.ListScreens.dialog;
import static com.melnovik.triggers.ListScreens.idle;
import static com.melnovik.triggers.ListScreens.menu;
import static com.melnovik.triggers.ListScreens.positive;
import static com.melnovik.triggers.ListScreens.tap;
import static com.melnovik.triggers.ListScreens.tapItem;
import static com.melnovik.triggers.ListScreens.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The default profile's trigger list on the start screen, as the user edits its triggers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class TriggerListTest {
    /**
     * Created anew by setUp for every test; tests reach the running application through its app
     * field and trigger storage through its manager field.
     */
    private ListScreens app;
    /**
     * The trigger every test starts with, type 1 in profile 1; tests reread its stored copy by id
     * to see what the screen saved.
     */
    private TriggerRule music;

    @Before
    public void setUp() {
        app = new ListScreens();
        // Every test sees the profile Default holding Music, plus two launchable packages, Mail
        // and Maps, that the app pickers list.
        app.profile("Default");
        music = app.trigger(1, "Music", 1);
        app.installApp("com.example.mail", "Mail");
        app.installApp("com.example.maps", "Maps");
    }

    /**
     * Formats through the application's resources, so expected texts follow the test's resource
     * qualifiers.
     */
    private String string(int id, Object... args) {
        return app.app.getString(id, args);
    }

    /**
     * Some tests call this and drop the result, only so the row lookup happens before the next
     * step.
     */
    private android.view.View row(MainActivity activity, String name) {
        return ListScreens.row(activity, R.id.rv_trigger, name);
    }

    @Test
    public void fabOpensTheWizardForTheDefaultProfileWithoutUsedSingleShotTypes() {
        MainActivity activity = app.start();
        row(activity, "Music");
        // The FAB starts CreateTriggerActivity with profileId 1 and the list of types it must not
        // offer.
        activity.findViewById(R.id.fab).performClick();
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.melnovik.CreateTriggerActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(1L, wizard.getLongExtra("profileId", 0));
        // The excluded pair 1 and 8 is the same pair the type dialog in
        // changingToThePhoneTypeAsksForItsPermissionFirst leaves out.
        assertEquals(Arrays.asList(1, 8), wizard.getIntegerArrayListExtra("excluded_trigger"));
    }

    @Test
    @Config(qualifiers = "w480dp-h480dp")
    public void aTriggerAddedOnAShortScreenIsScrolledIntoView() {
        // Eight more triggers on a screen only 480dp high push the list past its bottom before
        // Added is inserted.
        for (int i = 0; i < 8; i++) app.trigger(1, "Charger " + i, 2);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        row(screen.get(), "Music");
        // Added is inserted behind the running activity; the pause and resume is what brings it
        // into the shown list, where row must then find it.
        app.trigger(1, "Added", 2);
        screen.pause().resume();
        row(screen.get(), "Added");
    }

    @Test
    public void renameRefusesAnEmptyName() {
        MainActivity activity = app.start();
        tap(row(activity, "Music"), R.id.tv_trigger_name);
        MaterialDialog dialog = dialog();
        // An empty name must disable the positive button so the name can't be cleared; only a real
        // name is saved by positive.
        dialog.getInputEditText().setText("");
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getInputEditText().setText("Tunes");
        positive(dialog);
        assertEquals("Tunes", app.stored(music.id).name);
    }

    @Test
    public void changingToThePhoneTypeAsksForItsPermissionFirst() {
        // The telephony feature is declared so the phone type, 6, is among the offered types and
        // can be tapped by its label.
        shadowOf(app.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        MainActivity activity = app.start();
        tap(row(activity, "Music"), R.id.fl_trigger_type);
        MaterialDialog types = dialog();
        // single-shot types already in the list, and the disabled optional trigger, are not offered
        assertNull(ListScreens.findByText(types.getWindow().getDecorView(), string(R.string.trigger_name_1)));
        assertNull(ListScreens.findByText(types.getWindow().getDecorView(), string(R.string.trigger_name_8)));
        // Picking type 6 requests READ_PHONE_STATE before anything is stored.
        tapItem(types, string(R.string.trigger_name_6));
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers request code 101; the denial shows the toast naming the phone permission and
        // leaves the stored type at 1.
        ListScreens.answerPermission(activity, 101, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
        assertEquals(string(R.string.toast_permission_required, string(R.string.permission_1)), ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.stored(music.id).type);

        tap(row(activity, "Music"), R.id.fl_trigger_type);
        tapItem(dialog(), string(R.string.trigger_name_6));
        // The grant is set in the shadow before the answer, so a later check of the permission
        // agrees with the callback; only then does the type become 6.
        shadowOf(app.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ListScreens.answerPermission(activity, 101, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
        assertEquals(6, app.stored(music.id).type);
    }

    @Test
    public void editsAConditionInTheConfigDialog() {
        // Type 8 with param door; its name is derived from the condition, so the saved name
        // follows it from Intent door to Intent gate.
        TriggerRule intent = app.trigger(1, "Intent door", 8, "door");
        MainActivity activity = app.start();
        tap(row(activity, "Intent door"), R.id.ll_trigger_preview);
        MaterialDialog dialog = dialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.et_trigger_id)).setText("gate");
        positive(dialog);
        TriggerRule stored = app.stored(intent.id);
        assertArrayEquals(new String[]{"gate"}, stored.params);
        assertEquals("Intent gate", stored.name);
    }

    @Test
    public void editingAConfigAfterACancelledSubTriggerPickChangesTheTriggerItself() {
        app.pref("combined_trigger_unlocked", true);
        // A combined trigger, type 13, whose params are the operator 0 and two children in the
        // JSON form with t and c.
        app.trigger(1, "Both", 13, "0", "{\"t\":1,\"c\":[]}", "{\"t\":2,\"c\":[]}");
        TriggerRule intent = app.trigger(1, "Intent door", 8, "door");
        MainActivity activity = app.start();
        tap(row(activity, "Both"), R.id.ll_subtrigger_1);
        // The sub-trigger pick is cancelled; whatever it prepared must not stick, so the next
        // config edit has to land on Intent door itself.
        dialog().cancel();
        tap(row(activity, "Intent door"), R.id.ll_trigger_preview);
        MaterialDialog dialog = dialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.et_trigger_id)).setText("gate");
        positive(dialog);
        assertArrayEquals(new String[]{"gate"}, app.stored(intent.id).params);
    }

    @Test
    public void picksAppsAndAnAddedShortcutArrivesSelected() {
        // Registers a ResolveInfo for ACTION_CREATE_SHORTCUT so Contacts is listed once Add
        // shortcut is tapped.
        shadowOf(app.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CREATE_SHORTCUT),
                ListScreens.resolveInfo("com.example.contacts", "Contacts"));
        MainActivity activity = app.start();
        tap(row(activity, "Music"), R.id.ll_action_list);
        MaterialDialog apps = dialog();
        tapGridItem(apps, "Maps");
        tapGridItem(apps, string(R.string.dialog_select_apps_add_shortcut));
        tapItem(dialog(), "Contacts");
        // Choosing Contacts starts its shortcut request for a result; the result built below gives
        // a name, a target intent and an 8 by 8 icon.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.getAction());
        Intent result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Mum")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_CALL))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, result);
        // Lets the work posted by the result handler finish before the still open app dialog is
        // confirmed.
        idle();
        positive(apps);
        TriggerRule stored = app.stored(music.id);
        // A shortcut is stored in apps as sc plus its id, here sc:1, and its name is kept in
        // shortcuts.
        assertEquals(Arrays.asList("com.example.mail", "com.example.maps", "sc:1"), Arrays.asList(stored.apps));
        assertEquals("Call Mum", stored.shortcuts.get(0).name);
    }

    @Test
    public void refusesMoreThanFortyActions() {
        // Forty apps fill the limit, so tapping Maps as a forty-first is refused with the limit
        // toast.
        String[] forty = new String[40];
        for (int i = 0; i < 40; i++) forty[i] = "com.example.app" + i;
        music.apps = forty;
        app.manager.saveTrigger(app.app, music);
        MainActivity activity = app.start();
        tap(row(activity, "Music"), R.id.ll_action_list);
        tapGridItem(dialog(), "Maps");
        assertEquals(string(R.string.dialog_select_apps_limit_reached), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGridCellsItemIsTheAppItShows() {
        MainActivity activity = app.start();
        tap(row(activity, "Music"), R.id.ll_action_list);
        MaterialDialog apps = dialog();
        android.widget.GridView grid = (android.widget.GridView) apps.getCustomView().findViewById(R.id.gv_applist);
        android.view.View view = ListScreens.findByText(grid, "Maps");
        while (view.getParent() != grid) view = (android.view.View) view.getParent();
        // The item at that position must be the app the cell shows, Maps keyed by
        // com.example.maps.
        assertEquals("com.example.maps", ((LabeledItem) grid.getItemAtPosition(grid.getPositionForView(view))).value);
    }

    @Test
    public void theAppSelectionOutlivesARotation() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        tap(row(screen.get(), "Music"), R.id.ll_action_list);
        tapGridItem(dialog(), "Maps");
        // recreate tears the activity down and builds it again as on rotation; the dialog found
        // afterwards must still hold Maps, so positive is enabled and saves Mail and Maps.
        screen.recreate();
        row(screen.get(), "Music");
        MaterialDialog apps = dialog();
        assertTrue(apps.getActionButton(DialogAction.POSITIVE).isEnabled());
        positive(apps);
        assertEquals(Arrays.asList("com.example.mail", "com.example.maps"), Arrays.asList(app.stored(music.id).apps));
    }

    /**
     * Same climb as in aGridCellsItemIsTheAppItShows, then performItemClick with the cell's
     * position and idle so the click's posted work runs.
     */
    private static void tapGridItem(MaterialDialog dialog, String label) {
        android.view.View view = ListScreens.findByText(dialog.getCustomView(), label);
        android.widget.GridView grid = (android.widget.GridView) dialog.getCustomView().findViewById(R.id.gv_applist);
        while (view.getParent() != grid) view = (android.view.View) view.getParent();
        grid.performItemClick(view, grid.getPositionForView(view), 0);
        idle();
    }

    @Test
    public void reordersActionsByDragging() {
        music.apps = new String[]{"com.example.mail", "com.example.maps"};
        app.manager.saveTrigger(app.app, music);
        MainActivity activity = app.start();
        // Menu entry 0 opens the action order dialog.
        menu(row(activity, "Music"), 0);
        MaterialDialog dialog = dialog();
        ListView list = (ListView) dialog.getCustomView().findViewById(R.id.aslv_applist);
        // Press on the first row and hold for a second so the drag starts, then move onto the
        // second row and lift, which swaps the two.
        touch(list, android.view.MotionEvent.ACTION_DOWN, list.getChildAt(0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        touch(list, android.view.MotionEvent.ACTION_MOVE, list.getChildAt(1));
        touch(list, android.view.MotionEvent.ACTION_UP, list.getChildAt(1));
        positive(dialog);
        assertArrayEquals(new String[]{"com.example.maps", "com.example.mail"}, app.stored(music.id).apps);
    }

    @Test
    public void setsThePriorityWhenCustomPriorityIsOn() {
        // With custom_priority on, menu entry 1 is the priority dialog; in deletesATrigger, with
        // it off, the same entry deletes.
        app.pref("custom_priority", true);
        MainActivity activity = app.start();
        menu(row(activity, "Music"), 1);
        MaterialDialog dialog = dialog();
        // Index 2 is saved as priority 2.
        dialog.setSelectedIndex(2);
        positive(dialog);
        assertEquals(2, app.stored(music.id).priority);
    }

    @Test
    public void changesACombinedTriggersOperatorAndSubTrigger() {
        // Both children start as type 1 with empty condition lists.
        TriggerRule both = app.trigger(1, "Both", 13, "0", "{\"t\":1,\"c\":[]}", "{\"t\":1,\"c\":[]}");
        MainActivity activity = app.start();
        tap(row(activity, "Both"), R.id.fl_combined_trigger_operator);
        MaterialDialog dialog = dialog();
        // Operator choice 1 is stored as the string 1 in params[0].
        dialog.setSelectedIndex(1);
        positive(dialog);
        tap(row(activity, "Both"), R.id.ll_subtrigger_2);
        // Picking type 2 for the second slot rewrites params[2] to the child JSON with t 2 and an
        // empty condition list.
        tapItem(dialog(), string(R.string.trigger_name_2));
        TriggerRule stored = app.stored(both.id);
        assertEquals("1", stored.params[0]);
        assertEquals("{\"t\":2,\"c\":[]}", stored.params[2]);
    }

    @Test
    public void deletesATrigger() {
        MainActivity activity = app.start();
        menu(row(activity, "Music"), 1);
        positive(dialog());
        assertNull(app.stored(music.id));
    }

    @Test
    public void lockedCombinedTypeEndsInTheUnpaidPurchaseFlow() {
        MainActivity activity = app.start();
        tap(row(activity, "Music"), R.id.fl_trigger_type);
        // Picking the locked type 13 and confirming leads into a purchase that is not paid; the
        // error toast carries code 3 in brackets, the pref stays off and the type stays 1.
        tapItem(dialog(), string(R.string.trigger_name_13));
        positive(dialog());
        assertEquals(string(R.string.error_iab_purchase) + " (3)", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferencesStore.getInstance(app.app).getBooleanPref("combined_trigger_unlocked", false));
        assertEquals(1, app.stored(music.id).type);
    }

    @Test
    public void anOwnedCombinedTriggerStaysUnlocked() {
        // With combined_trigger already marked owned, picking type 13 shows the unlocked toast and
        // sets the pref without any confirmation.
        BillingProcessor.markPurchased(app.app, "combined_trigger");
        MainActivity activity = app.start();
        tap(row(activity, "Music"), R.id.fl_trigger_type);
        tapItem(dialog(), string(R.string.trigger_name_13));
        assertEquals(string(R.string.toast_combined_trigger_unlocked), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferencesStore.getInstance(app.app).getBooleanPref("combined_trigger_unlocked", false));
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnActionIcons() {
        // Distinct icons for the two packages let the assertion tell whose load reached the row.
        ColorDrawable mailIcon = new ColorDrawable(Color.RED);
        ColorDrawable mapsIcon = new ColorDrawable(Color.BLUE);
        shadowOf(app.app.getPackageManager()).setApplicationIcon("com.example.mail", mailIcon);
        shadowOf(app.app.getPackageManager()).setApplicationIcon("com.example.maps", mapsIcon);
        // Maps gets com.example.maps only in memory; the adapter below is handed this object
        // directly.
        TriggerRule maps = app.trigger(1, "Maps", 2);
        maps.apps = new String[]{"com.example.maps"};
        MainActivity activity = app.start();
        List<Runnable> loads = new ArrayList<>();
        // Async loads are queued instead of run, so the test decides their order.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        TriggerListAdapter adapter = new TriggerListAdapter(activity, new ArrayList<>(Arrays.asList(music, maps)),
                new PackageResources(activity, null), false, null);
        TriggerListAdapter.TriggerViewHolder holder =
                (TriggerListAdapter.TriggerViewHolder) adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        // Binding one holder to row 0 and then to row 1 is what recycling does; each bind queues
        // an icon load.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // the first binding's icon arrives last
        loads.get(1).run();
        loads.get(0).run();
        // idle delivers the results on the main thread; the holder must show only Maps's icon, so
        // the late load from the Music binding is dropped.
        idle();
        assertSame(mapsIcon, ((ImageView) holder.actionList.getChildAt(0)).getDrawable());
    }

    @Test
    public void leavingTheListBeforeItsLoadsRunIsNoCrash() {
        List<Runnable> loads = new ArrayList<>();
        // Every load the list starts is held until the activity is destroyed, then run and
        // delivered.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.pause().stop().destroy();
        for (Runnable load : loads) load.run();
        idle();
    }

    @Test
    public void theImportCardGoesIntoAListWithoutTriggers() {
        // Async work runs inline, so the list is complete when start returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Empties profile 1 so the list holds no triggers.
        for (TriggerRule rule : app.manager.triggerStore.getTriggersForProfile(1)) {
            app.manager.triggerStore.deleteTrigger(rule.id);
        }
        // only the widget how-to card
        MainActivity activity = app.start();
        // After the placeholder row is added, the import card text must be in the list.
        triggerList(activity).addPlaceholderRow();
        row(activity, string(R.string.info_import_text));

        // nothing at all, once a widget is placed
        app.placeWidget(1);
        activity = app.start();
        triggerList(activity).addPlaceholderRow();
        row(activity, string(R.string.info_import_text));
    }

    private static TriggerListFragment triggerList(MainActivity activity) {
        return (TriggerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_container);
    }

    @Test
    public void widgetHowToCardShowsUntilAWidgetIsPlaced() {
        MainActivity activity = app.start();
        // The widget how-to card's more details view opens WidgetHowToActivity.
        tap(row(activity, string(R.string.info_widget_title)), R.id.v_more_details);
        assertEquals(WidgetHowToActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Once a widget is placed, a fresh start lists Music but no how-to card.
        app.placeWidget(1);
        activity = app.start();
        row(activity, "Music");
        assertNull(ListScreens.findByText(activity.findViewById(R.id.rv_trigger), string(R.string.info_widget_title)));
    }

    @Test
    public void aPlacePreviewWhoseMapIsReadyBeforeItsFirstLayoutFadesIn() {
        GeofencePreview preview = new GeofencePreview(app.app, new String[]{"48.2", "16.4", "300"});
        idle(); // the map is ready and the circle drawn while the preview has no size yet
        // Exact width 480 with free height, then layout: the first layout comes after the map is
        // ready, and a second of looper time lets the fade reach full alpha.
        preview.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        preview.layout(0, 0, preview.getMeasuredWidth(), preview.getMeasuredHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, preview.findViewById(R.id.map).getAlpha(), 0f);
    }
}
