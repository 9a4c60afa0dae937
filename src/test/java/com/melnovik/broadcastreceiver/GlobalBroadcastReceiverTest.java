/*
 * Checks how package broadcasts and boot reach the trigger store and the service, in the same two
 * steps a device takes. The manifest-resolved GlobalBroadcastReceiver gets the intent, and the
 * CAWIntentService it starts does the work. deliver and runHandedOnService split those steps, so
 * each package test calls them in that order. Rules of type 9 carry app packages, and tests then
 * read the store, the prerender directory and the icon pack prefs.
 */
package com.melnovik.broadcastreceiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.melnovik.backgroundservice.CAWIntentService;
import com.melnovik.backgroundservice.DalleTraBackgroundService;
import com.melnovik.model.TriggerRule;
import com.melnovik.trigger.EngineFixture;
import com.melnovik.util.IconPackResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Apps uninstalled and updated, boot and the app's own update, as Android broadcasts them.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalBroadcastReceiverTest {

    /**
     * A fresh fixture per test, since JUnit builds a new instance for each test method.
     */
    private final EngineFixture fx = new EngineFixture();

    /**
     * Hands a package broadcast to the receiver its manifest filter resolves to (Robolectric's
     * own delivery leaves out filters with a data scheme).
     */
    private void deliver(Intent intent) {
        List<ResolveInfo> receivers = fx.app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Fails if the manifest filter no longer resolves this action and package URI to
        // GlobalBroadcastReceiver.
        assertEquals(GlobalBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // Called by hand after that check, then the looper runs anything the receiver posted.
        new GlobalBroadcastReceiver().onReceive(fx.app, intent);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the intent service the receiver handed the package to. */
    private void runHandedOnService() {
        // Takes the service start the receiver queued, removing it from the recorded starts.
        Intent service = shadowOf(fx.app).getNextStartedService();
        assertEquals(CAWIntentService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so its results are in place
        // when it returns.
        Robolectric.buildIntentService(CAWIntentService.class, service).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    private TriggerRule trigger(long profile, String name, String... apps) {
        TriggerRule rule = fx.trigger(profile, name, 9);
        // The apps are set after the fixture creates the rule and then written back, so the store
        // holds them for later lookups.
        rule.apps = apps;
        fx.manager.triggerStore.updateTrigger(rule);
        return rule;
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // A label and an ApplicationInfo give package-manager lookups of the app something to
        // return.
        info.applicationInfo.nonLocalizedLabel = "Label of " + pkg;
        shadowOf(fx.app.getPackageManager()).installPackage(info);
    }

    @Test
    public void uninstalledAppLeavesEveryTriggerAndTriggersLeftEmptyAreDeleted() {
        long home = fx.profile("Home");
        TriggerRule both = trigger(home, "Both", "com.example.mail", "com.example.maps");
        TriggerRule mailOnly = trigger(home, "Mail only", "com.example.mail");

        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.mail")));
        runHandedOnService();

        // Mail is removed from both rules: Both keeps maps, while Mail only is left empty and
        // deleted.
        assertArrayEquals(new String[]{"com.example.maps"}, fx.manager.triggerStore.getTrigger(both.id).apps);
        assertNull(fx.manager.triggerStore.getTrigger(mailOnly.id));
        assertTrue(fx.localBroadcasts.contains("trigger_changed"));
    }

    @Test
    public void updatedAppRerendersTheIconsOfTheTriggersThatHoldIt() {
        long home = fx.profile("Home");
        TriggerRule mail = trigger(home, "Mail", "com.example.mail");
        TriggerRule maps = trigger(home, "Maps", "com.example.maps");
        install("com.example.mail");

        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.mail")));
        runHandedOnService();

        File dir = fx.app.getDir("caf_prerender", Context.MODE_PRIVATE);
        // Only rules listing the replaced package get a new prerendered folder image; Maps holds
        // another app, so none is written for it.
        assertTrue(new File(dir, "folder_" + mail.id + ".png").exists());
        assertFalse(new File(dir, "folder_" + maps.id + ".png").exists());
    }

    @Test
    public void updatedIconPackKeepsItsIconBackName() {
        install("com.example.pack");
        // ShadowPackageManager.resources is a static map by package, so resource lookups for the
        // pack get these resources.
        ShadowPackageManager.resources.put("com.example.pack", new IconPackResources(fx.app.getResources()));
        // Starts from a stored back name and a scale of 1, to see what the update replaces.
        fx.manager.getPrefs().saveIconPack("com.example.pack", "old_back", 1f);

        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.pack")));
        runHandedOnService();

        assertEquals("com.example.pack", fx.manager.getIconPack());
        // After the update the prefs hold pack_back and 0.8 instead of old_back and 1.
        assertEquals("pack_back", fx.manager.getPrefs().getIconPackIconBack());
        assertEquals(0.8f, fx.manager.getPrefs().getIconPackScaleFactor(), 0.001f);
    }

    @Test
    public void bootAndOwnUpdateRestartTheServiceOnlyWhenTriggersExist() {
        fx.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // No profile or rule exists yet, so boot starts nothing.
        assertNull(shadowOf(fx.app).getNextStartedService());

        long home = fx.profile("Home");
        fx.placeWidget(home);
        trigger(home, "Always", "com.example.mail");
        fx.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With a widget on the profile and a rule in it, boot starts DalleTraBackgroundService.
        assertEquals(DalleTraBackgroundService.class.getName(), shadowOf(fx.app).getNextStartedService().getComponent().getClassName());
        fx.send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // getNextStartedService already consumed the boot start, so this one comes from the
        // package-replaced broadcast.
        assertEquals(DalleTraBackgroundService.class.getName(), shadowOf(fx.app).getNextStartedService().getComponent().getClassName());
    }
}
