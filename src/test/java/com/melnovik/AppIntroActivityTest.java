/*
 * Tests the first-run intro. Each start sets setup_completed to false, builds the activity and
 * polls until its setup sets the flag again. The test then checks the profile and triggers that
 * setup created from the packages installed in the shadow package manager. Skip and done must both
 * start MainActivity and finish the intro.
 */
package com.melnovik;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.melnovik.config.WidgetConfig;
import com.melnovik.model.IdGroup;
import com.melnovik.model.TriggerRule;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.triggers.ListScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intro: its slides, the setup it runs, and skip and done leading to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppIntroActivityTest {

    private final ListScreens fx = new ListScreens();
    private final PreferencesStore prefs = PreferencesStore.getInstance(fx.app);

    private AppIntroActivity startAndWaitForSetup() {
        // Without this reset, a flag left true by an earlier run would end the wait at once,
        // before this setup has finished.
        prefs.setBooleanPref("setup_completed", false);
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        // The flag turns true only when setup is done, so it is polled rather than checked after a
        // single idle.
        ListScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getBooleanPref("setup_completed", false);
            }
        });
        return intro;
    }

    private static void assertOpensMainScreen(AppIntroActivity intro, int button) {
        intro.findViewById(button).performClick();
        // Lets the click's queued work run, so the started activity is recorded before it is read.
        ListScreens.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void skipAndDoneRunTheSetupAndOpenTheMainScreen() {
        // Installs the first known player package, so setup has a player to put into a trigger.
        String player = WidgetConfig.musicPlayerPackages[0];
        PackageInfo info = new PackageInfo();
        info.packageName = player;
        shadowOf(fx.app.getPackageManager()).installPackage(info);
        // Resolves the home intent to this launcher, so setup records its package name in
        // launcher_packagename.
        shadowOf(fx.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                ListScreens.resolveInfo("com.teslacoilsw.launcher", "Nova Launcher"));

        AppIntroActivity intro = startAndWaitForSetup();
        assertEquals(4, intro.getSlides().size());
        ArrayList<IdGroup> profiles = fx.manager.triggerStore.getAllProfiles();
        assertEquals(1, profiles.size());
        assertEquals(fx.app.getString(R.string.default_profile_name), profiles.get(0).name);
        ArrayList<TriggerRule> triggers = fx.manager.triggerStore.getTriggersForProfile(profiles.get(0).id);
        assertEquals(2, triggers.size());
        // The first trigger holds only this app's own package, and the second, of type 1, holds
        // the installed player.
        assertEquals(11, triggers.get(0).type);
        assertArrayEquals(new String[]{fx.app.getPackageName()}, triggers.get(0).apps);
        assertEquals(1, triggers.get(1).type);
        assertArrayEquals(new String[]{player}, triggers.get(1).apps);
        assertEquals("com.teslacoilsw.launcher", prefs.getStringPref("launcher_packagename", null));
        assertOpensMainScreen(intro, R.id.skip);

        // the home app is remembered: the settings now offer its import
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.v_nova_import).getVisibility());

        // A second run of the intro reaches the main screen through the done button instead of
        // skip.
        assertOpensMainScreen(startAndWaitForSetup(), R.id.done);
    }
}
