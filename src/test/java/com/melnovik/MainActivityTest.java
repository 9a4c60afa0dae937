/*
 * Checks the start screen on a tall window. On a first start it hands over to the intro and
 * finishes; after the intro, the default profile's triggers are listed. Its menu opens the
 * settings, folder style, help and about screens. After a result from the settings with
 * multi-profile mode on, the profiles are listed instead.
 */
package com.melnovik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.melnovik.config.WidgetConfig;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.triggers.ListScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen: the intro on the first start, then the default profile; its menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class MainActivityTest {

    @Test
    public void firstStartShowsTheIntroThenTheDefaultProfilesTriggers() {
        final ListScreens app = new ListScreens();
        // With setup not completed, the start screen must hand over to the intro.
        app.pref("setup_completed", false);
        // Installs the first listed music player package and registers a home app, so the first
        // start sees both on the device.
        PackageInfo player = new PackageInfo();
        player.packageName = WidgetConfig.musicPlayerPackages[0];
        shadowOf(app.app.getPackageManager()).installPackage(player);
        shadowOf(app.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), ListScreens.resolveInfo("com.example.launcher", "Launcher"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intro is started with an explicit component, and the start screen finishes in the
        // same step.
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(AppIntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The intro is built from the exact intent the start screen sent. The wait ends once it
        // has marked setup as completed.
        Robolectric.buildActivity(AppIntroActivity.class, intro).setup();
        ListScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferencesStore.getInstance(app.app).getBooleanPref("setup_completed", false);
            }
        });
        // A second start with setup completed lists the default trigger and the one named by
        // trigger_name_1.
        main = app.start();
        ListScreens.row(main, R.id.rv_trigger, app.app.getString(R.string.default_trigger_name));
        ListScreens.row(main, R.id.rv_trigger, app.app.getString(R.string.trigger_name_1));
    }

    @Test
    public void menuOpensSettingsFolderStyleHelpAndAboutAndTheListFollowsTheSettings() {
        ListScreens app = new ListScreens();
        app.profile("Default");
        MainActivity main = app.start();
        // Parallel arrays: the menu item at each index must start the screen at the same index.
        Class<?>[] screens = {SettingsActivity.class, FolderStyleActivity.class, HelpActivity.class, AboutActivity.class};
        int[] items = {R.id.action_settings, R.id.action_folder_style, R.id.action_help, R.id.action_about};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // back from the settings with multi-profile mode switched on, the profiles are listed
        app.pref("multi_profile_mode", true);
        // The settings result carries the icon pack flag; the test then expects the list to be
        // rebuilt from the settings, showing the Default profile as a row.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(SettingsActivity.ICONPACK_CHANGED_EXTRA, true));
        ListScreens.row(main, R.id.rv_profile, "Default");
    }
}
