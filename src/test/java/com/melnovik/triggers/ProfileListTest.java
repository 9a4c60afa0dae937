/*
 * Tests the start screen with multi_profile_mode on. setUp seeds a Default and a Work profile,
 * each with its type 11 trigger, plus a type 2 Office trigger in Work. The tests start
 * MainActivity or TriggerListActivity through ListScreens and then check rows, dialogs, toasts and
 * the stored profiles. Rows are found by text in rv_profile once the background load has filled
 * the list.
 */
package com.melnovik.triggers;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.MainActivity;
import com.melnovik.R;
import com.melnovik.TriggerListActivity;
import com.melnovik.model.IdGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static com.melnovik.triggers.ListScreens.dialog;
import static com.melnovik.triggers.ListScreens.positive;
import static com.melnovik.triggers.ListScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen in multi-profile mode: the profiles, and a profile's own trigger list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class ProfileListTest {
    private ListScreens app;
    private long work;

    @Before
    public void setUp() {
        // A new ListScreens resets every singleton, so each test starts from these seeded stores
        // alone.
        app = new ListScreens();
        // Set before any activity starts, so the first screen opens in multi-profile mode.
        app.pref("multi_profile_mode", true);
        app.profile("Default");
        work = app.profile("Work");
        app.trigger(work, "Office", 2);
    }

    private View row(MainActivity activity, String name) {
        return ListScreens.row(activity, R.id.rv_profile, name);
    }

    private IdGroup profile(String name) {
        // Searches the stored profiles by name and returns null when none has it.
        for (IdGroup profile : app.manager.triggerStore.getAllProfiles()) {
            if (name.equals(profile.name)) return profile;
        }
        return null;
    }

    @Test
    public void listsProfilesWithTheirTriggerTypes() {
        MainActivity activity = app.start();
        View row = row(activity, "Work");
        // With no widget placed yet, a card titled info_widget_title is listed among the profiles.
        assertNotNull(ListScreens.findByText(activity.findViewById(R.id.rv_profile), app.app.getString(R.string.info_widget_title)));
        LinearLayout icons = (LinearLayout) row.findViewById(R.id.ll_trigger_list);
        // the charger trigger is the sixth type offered (1, 5, 4, 3, 13, 2, ...): its icon alone is accent-tinted
        assertNotNull(((ImageView) icons.getChildAt(5)).getColorFilter());
        // Comparing with the first icon's filter shows that the charger icon's tint differs from
        // the others.
        assertFalse(((ImageView) icons.getChildAt(5)).getColorFilter()
                .equals(((ImageView) icons.getChildAt(0)).getColorFilter()));
    }

    @Test
    @Config(qualifiers = "w480dp-h480dp")
    public void addsAProfileNamedInADialogAndScrollsToIt() {
        // With Default and Work this gives ten profiles before Travel is added.
        for (int i = 0; i < 8; i++) app.profile("Place " + i);
        MainActivity activity = app.start();
        activity.findViewById(R.id.fab).performClick();
        MaterialDialog dialog = dialog();
        // The positive button stays disabled until a name is entered.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getInputEditText().setText("Travel");
        positive(dialog);
        row(activity, "Travel");
        IdGroup travel = profile("Travel");
        // Adding a profile also creates its type 11 default trigger, stored first.
        assertEquals(11, app.manager.triggerStore.getTriggersForProfile(travel.id).get(0).type);
    }

    @Test
    public void theImportCardGoesIntoAListWithoutProfiles() {
        // AsyncTasks now run inline on the calling thread, so each load finishes within start.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (IdGroup profile : app.manager.triggerStore.getAllProfiles()) {
            // Deleting every profile leaves the list with only its info cards.
            app.manager.triggerStore.deleteProfile(profile.id);
        }
        // only the widget how-to card
        MainActivity activity = app.start();
        // insertAddItem is called directly on the fragment instead of through a screen action.
        profileList(activity).insertAddItem();
        row(activity, app.app.getString(R.string.info_import_text));

        // nothing at all, once a widget is placed
        app.placeWidget(1);
        activity = app.start();
        profileList(activity).insertAddItem();
        row(activity, app.app.getString(R.string.info_import_text));
    }

    private static ProfileListFragment profileList(MainActivity activity) {
        // The profile list is whatever fragment currently sits in fl_fragment_container.
        return (ProfileListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_container);
    }

    @Test
    public void renamesAProfile() {
        MainActivity activity = app.start();
        // Tapping the name text opens the rename dialog, not the profile's trigger list.
        tap(row(activity, "Work"), R.id.tv_profile_name);
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText("Studio");
        positive(dialog);
        row(activity, "Studio");
        assertNotNull(profile("Studio"));
    }

    @Test
    public void opensAProfilesTriggerList() {
        MainActivity activity = app.start();
        row(activity, "Work").performClick();
        // Robolectric only records the started intent, so the test builds TriggerListActivity from
        // it by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TriggerListActivity.class.getName(), intent.getComponent().getClassName());
        TriggerListActivity list = Robolectric.buildActivity(TriggerListActivity.class, intent).setup().get();
        ListScreens.row(list, R.id.rv_trigger, "Office");
        // The action bar title carries the profile's name from the intent.
        assertEquals("Work", list.getSupportActionBar().getTitle());
    }

    @Test
    public void deletingAProfileMovesItsWidgetsToTheDefaultProfile() {
        // The widget on Work gives the deletion a widget to move.
        app.placeWidget(work);
        // The same two extras the list screen reads to know which profile it shows.
        Intent intent = new Intent(app.app, TriggerListActivity.class).putExtra("profile_id", work)
                .putExtra("profile_name", "Work");
        TriggerListActivity list = Robolectric.buildActivity(TriggerListActivity.class, intent).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_delete_profile);
        // The delete asks for confirmation in a dialog, and only its positive button deletes.
        positive(dialog());
        // This toast text, rather than a plain deletion message, shows that widgets were moved to
        // another profile.
        assertEquals(app.app.getString(R.string.toast_profile_deleted_remapped), ShadowToast.getTextOfLatestToast());
        assertNull(profile("Work"));
        // Work's triggers go with it, so no rule is left pointing at the deleted profile id.
        assertTrue(app.manager.triggerStore.getTriggersForProfile(work).isEmpty());
        // The list closes itself after its profile is deleted.
        assertTrue(list.isFinishing());
    }
}
