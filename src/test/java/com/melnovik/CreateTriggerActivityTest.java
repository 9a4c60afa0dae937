/*
 * Tests the trigger-creation wizard through WizardDriver, which holds the fixture, a profile, the
 * open wizard activity and helpers for picking a type, tapping apps, reading the page and saving.
 * Each test opens the wizard, picks a type and works through its pages. It then checks the saved
 * TriggerRule, the pager page, the floating button or the crumbs. The tall-screen qualifier lets
 * every trigger type be laid out at once.
 */
package com.melnovik;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;

import com.melnovik.model.TriggerRule;
import com.melnovik.model.TriggerUtils;
import com.melnovik.views.BreadCrumbNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wizard's frame: the type list, triggers without a config page, the app grid (shortcuts and
 * the 40-app limit) and going back through the crumbs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a screen tall enough to show every trigger type
public class CreateTriggerActivityTest {

    /**
     * JUnit makes a new instance per test, so every test gets a fresh driver and wizard.
     */
    private final WizardDriver w = new WizardDriver();

    @Test
    public void typeListShowsEveryTypeButSingleShotOnesInUseAndTheTaskerOne() {
        // An existing type 1 trigger takes type 1 out of the list.
        w.fx.trigger(w.profile, "Headset", 1);
        w.open();
        List<Integer> expected = new ArrayList<>();
        for (int type : TriggerUtils.getAvailableTriggers(w.wizard.getPackageManager())) {
            // Expected order is the available types in their given order, without 1 and 8.
            if (type != 1 && type != 8) expected.add(type);
        }
        assertEquals(expected, w.shownTypes());
    }

    @Test
    public void headsetTriggerIsSavedForTheProfileAndListed() {
        w.open();
        // Type 1 has no config page, so picking it goes straight to page 1, the app grid, where
        // the button stays hidden until an app is chosen.
        w.pickType(1);
        assertEquals(1, w.page());
        assertFalse(w.fabShown());
        w.tapApp("com.example.mail", 0);
        assertTrue(w.fabShown());
        TriggerRule saved = w.save();
        assertEquals(1, saved.type);
        assertArrayEquals(new String[]{"com.example.mail"}, saved.apps);
        assertTrue(w.serviceTold());
        // The name was never typed; the wizard fills it in for the type.
        assertEquals("Headphones", saved.name);
        assertTrue(w.backToList().contains(saved.name));
    }

    @Test
    public void aSwipeLeavesTheWizardOnItsPage() {
        w.open();
        w.pickType(1);
        View pager = w.wizard.findViewById(R.id.vp_pager);
        // A drag from 90% to 10% of the width at mid-height, a left swipe, still leaves the pager
        // on page 1.
        WizardDriver.drag(pager, pager.getWidth() * 0.9f, pager.getHeight() / 2f, pager.getWidth() * 0.1f, pager.getHeight() / 2f);
        assertEquals(1, w.page());
    }

    @Test
    public void phoneCallTriggerAsksForThePermissionFirst() {
        // Gives the shadow device telephony before the wizard opens.
        shadowOf(w.fx.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        w.open();
        w.pickType(6);
        // Picking type 6 first asks for READ_PHONE_STATE and stays on the type list until it is
        // granted.
        assertEquals(0, w.page());
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(w.wizard).getLastRequestedPermission().requestedPermissions);
        w.grantRequestedPermission();
        assertEquals(1, w.page());
        w.tapApp("com.example.maps", 0);
        assertEquals(6, w.save().type);
    }

    @Test
    public void shortcutMadeOnTheAppsPageIsSelectedAndSavedWithTheTrigger() {
        // An activity answering ACTION_CREATE_SHORTCUT, so the shortcut dialog has a row to pick.
        ComponentName maker = new ComponentName("com.example.mail", "com.example.mail.ComposeShortcut");
        shadowOf(w.fx.app.getPackageManager()).addActivityIfNotPresent(maker);
        shadowOf(w.fx.app.getPackageManager()).addIntentFilterForActivity(maker, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        w.open();
        w.pickType(2);
        w.tapGridPosition(0); // the add-shortcut tile
        WizardDriver.idle(500);
        WizardDriver.pickFirstRow(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        Intent request = shadowOf(w.wizard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.getAction());
        Intent result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Write to Bob")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_SENDTO));
        // Delivers the result as if the maker returned a name and an intent.
        shadowOf(w.wizard).receiveResult(request, android.app.Activity.RESULT_OK, result);
        WizardDriver.idle(500);
        assertTrue(w.fabShown());
        TriggerRule saved = w.save();
        // The shortcut is stored in apps as "sc:1", and its name goes into the shortcuts list.
        assertArrayEquals(new String[]{"sc:1"}, saved.apps);
        assertEquals("Write to Bob", saved.shortcuts.get(0).name);
    }

    @Test
    public void noMoreThanFortyAppsCanBeSelected() {
        // Adds 39 apps to those the driver already installs, so the grid has at least 41 to tap.
        for (int i = 0; i < 39; i++) w.installApp("com.example.app" + (100 + i), "App " + (100 + i));
        w.open();
        w.pickType(2);
        // Grid position 0 is the add-shortcut tile, so apps start at position 1. The 41st tap is
        // refused with a toast, and the save keeps 40.
        for (int i = 0; i < 41; i++) w.tapGridPosition(1 + i);
        assertEquals(w.wizard.getString(R.string.dialog_select_apps_limit_reached), ShadowToast.getTextOfLatestToast());
        assertEquals(40, w.save().apps.length);
    }

    @Test
    public void crumbsGoBackToAnEarlierStepAndItStartsAfresh() {
        w.open();
        // Type 7 has a config page: a day must be tapped and the button pressed before the wizard
        // reaches page 2, the apps.
        w.pickType(7);
        w.tapDay(0);
        w.tapFab();
        assertEquals(2, w.page());
        BreadCrumbNavigationView crumbs = (BreadCrumbNavigationView) w.wizard.findViewById(R.id.breadcrump_nav);
        assertEquals(5, WizardDriver.texts(crumbs).size()); // three crumbs and two separators
        assertTrue(WizardDriver.texts(crumbs).contains(w.wizard.getString(R.string.triggerconfig_heading_7)));
        // The first TextView is the first crumb. Clicking it returns to page 0 and removes the
        // later crumbs, leaving one.
        WizardDriver.find(crumbs, android.widget.TextView.class).get(0).performClick();
        WizardDriver.idle(500);
        assertEquals(0, w.page());
        assertEquals(1, WizardDriver.texts(crumbs).size());
        assertFalse(w.fabShown());
        w.pickType(1);
        assertEquals(1, w.page());
        assertFalse("selection dropped", w.fabShown());
        // Type crumb, separator and apps crumb; type 1 adds no config crumb.
        assertEquals(3, WizardDriver.texts(crumbs).size());
        assertTrue(WizardDriver.texts(crumbs).contains(w.wizard.getString(R.string.dialog_select_apps_title)));
    }
}
