/*
 * Checks the settings screen against the stores that other screens read. An icon pack choice, or
 * the default, is stored, the folder icons are rendered again and the per-app icon mappings are
 * rewritten; a pack that fails to load leaves everything as it was. The switches write their
 * preferences and broadcast a trigger change. An import from a launcher backup zip maps that
 * launcher's label and folder settings onto this app's keys. The result extra tells the caller
 * whether the icon pack changed.
 */
package com.melnovik;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.melnovik.model.TriggerRule;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.triggers.ListScreens;
import com.melnovik.util.IconPackResources;
import com.melnovik.widget.folder.OnSiteFolderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: the icon pack, the switches and the import from a Nova Launcher backup. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Builds the test application and its stores; the profile, trigger and app helpers below all
     * go through it.
     */
    private final ListScreens fx = new ListScreens();
    private final PreferencesStore prefs = PreferencesStore.getInstance(fx.app);

    /**
     * The idle lets the screen's loading tasks finish before a test touches its views.
     */
    private SettingsActivity start() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListScreens.idle();
        return activity;
    }

    /**
     * A trigger of type 9 in a Home profile whose extras map the mail package to an icon name.
     * updateTrigger stores it, so a pack change has a mapping to rewrite or clear.
     */
    private TriggerRule mailTrigger() {
        fx.installApp("com.example.mail", "Mail");
        long home = fx.profile("Home");
        TriggerRule rule = fx.trigger(home, "Mail", 9);
        rule.extras.put("com.example.mail", "old_icon");
        fx.manager.triggerStore.updateTrigger(rule);
        return rule;
    }

    /**
     * Finishes the activity and reads the result flag; a missing extra counts as false.
     */
    private static boolean iconPackChanged(SettingsActivity activity) {
        activity.finish();
        return shadowOf(activity).getResultIntent().getBooleanExtra(SettingsActivity.ICONPACK_CHANGED_EXTRA, false);
    }

    @Test
    public void chosenPackOrDefaultIsStoredAndTheFolderIconsAreRenderedAgain() {
        final TriggerRule mail = mailTrigger();
        fx.installApp("com.example.pack", "Example Pack");
        // Icon packs are found through the THEMES action, so the pack is registered both as an
        // installed app and as a handler of that intent.
        shadowOf(fx.app.getPackageManager()).addResolveInfoForIntent(new Intent("org.adw.launcher.THEMES"),
                ListScreens.resolveInfo("com.example.pack", "Example Pack"));
        // Gives the pack package a Resources object, which supplies the icon back, scale and app
        // icon names checked below.
        ShadowPackageManager.resources.put("com.example.pack", new IconPackResources(fx.app.getResources()));
        // The pre-rendered folder icon for the mail trigger, named folder_ plus the trigger id
        // plus .png.
        final File folderIcon = new File(fx.app.getDir("caf_prerender", Context.MODE_PRIVATE), "folder_" + mail.id + ".png");
        final SettingsActivity activity = start();

        activity.findViewById(R.id.ll_change_icon_pack).performClick();
        ListScreens.tapItem(ListScreens.dialog(), "Example Pack");
        // The change runs in the background, so the wait lasts until the shown pack name updates.
        ListScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Example Pack".equals(((TextView) activity.findViewById(R.id.tv_selected_icon_pack)).getText().toString());
            }
        });
        assertEquals("com.example.pack", prefs.getIconPack());
        assertTrue(folderIcon.exists());
        assertEquals("pack_back", prefs.getIconPackIconBack());
        assertEquals(0.8f, prefs.getIconPackScaleFactor(), 0.001f);
        // The mail app's icon mapping is rewritten from the old name to the icon name the new pack
        // provides.
        assertEquals("mail_icon", fx.stored(mail.id).extras.get("com.example.mail"));
        assertEquals(fx.app.getString(R.string.toast_icon_pack_changed), ShadowToast.getTextOfLatestToast());

        // Deleting the icon proves that switching back to the default renders it again.
        assertTrue(folderIcon.delete());
        activity.findViewById(R.id.ll_change_icon_pack).performClick();
        ListScreens.tapItem(ListScreens.dialog(), fx.app.getString(R.string.icontheme_default_name));
        ListScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fx.app.getString(R.string.icontheme_default_name).equals(((TextView) activity.findViewById(R.id.tv_selected_icon_pack)).getText().toString());
            }
        });
        assertNull(prefs.getIconPack());
        assertTrue(folderIcon.exists());
        assertNull(prefs.getIconPackIconBack());
        // With the default pack, the per-app icon mappings are cleared.
        assertTrue(fx.stored(mail.id).extras.isEmpty());
        assertTrue(iconPackChanged(activity));
    }

    @Test
    public void packThatFailsToLoadKeepsTheIconMappingsAndSaysSo() {
        final TriggerRule mail = mailTrigger();
        SettingsActivity activity = start();

        // Runs the change task directly with a package that is not installed, so loading the pack
        // fails.
        activity.new IconPackChangeTask().execute("com.example.uninstalled");
        ListScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > 0;
            }
        });
        assertEquals(fx.app.getString(R.string.error_loading_icon_pack), ShadowToast.getTextOfLatestToast());
        // Exactly one toast: the error, without the success message.
        assertEquals(1, ShadowToast.shownToastCount());
        // The failed load leaves the existing mapping and the stored pack as they were, and the
        // result flag stays false.
        assertEquals("old_icon", fx.stored(mail.id).extras.get("com.example.mail"));
        assertNull(prefs.getIconPack());
        assertFalse(iconPackChanged(activity));
    }

    @Test
    public void switchesStoreWhatTheOtherScreensRead() {
        fx.profile("Home");
        fx.profile("Work");
        fx.pref("multi_profile_mode", true);
        SettingsActivity activity = start();
        // with two profiles multi-profile mode can no longer be left
        assertFalse(activity.findViewById(R.id.sc_multiprofile_mode).isEnabled());

        ((Switch) activity.findViewById(R.id.sc_homescreen_rotation)).setChecked(true);
        ((Switch) activity.findViewById(R.id.sc_custom_priority)).setChecked(true);
        ((Switch) activity.findViewById(R.id.sc_tasker_trigger)).setChecked(true);
        ((Switch) activity.findViewById(R.id.sc_multiprofile_mode)).setChecked(false);
        // Lets the listeners' posted work and broadcasts finish before the stored values are read.
        ListScreens.idle();

        assertTrue(prefs.getBooleanPref("homescreen_rotation_enabled", false));
        // Turning rotation on also marks it as changed and sends the trigger_changed local
        // broadcast.
        assertTrue(prefs.getBooleanPref("homescreen_rotation_changed", false));
        assertTrue(fx.localBroadcasts.contains("trigger_changed"));
        assertTrue(prefs.getBooleanPref("custom_priority", false));
        assertTrue(prefs.isTaskerTriggerEnabled());
        // setChecked from code still changes the disabled switch, and its listener stores the new
        // value.
        assertFalse(prefs.getBooleanPref("multi_profile_mode", true));
    }

    @Test
    public void novaBackupImportSetsTheLabelAndFolderPrefsAndAMissingBackupFolderSaysSo() throws Exception {
        // The import row appears only when the stored launcher package is this one.
        prefs.setStringPref("launcher_packagename", "com.teslacoilsw.launcher");
        shadowOf(fx.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsActivity activity = start();
        View importRow = activity.findViewById(R.id.v_nova_import);
        assertEquals(View.VISIBLE, importRow.getVisibility());

        importRow.performClick();
        // With no backup folder on external storage, the click only shows the no-backups toast.
        assertEquals(fx.app.getString(R.string.toast_no_backups_found), ShadowToast.getTextOfLatestToast());

        File folder = new File(Environment.getExternalStorageDirectory(), "data/com.teslacoilsw.launcher/backup");
        assertTrue(folder.mkdirs());
        // The dialog lists the backup by its file name without the .novabackup ending, which is
        // the text tapped below.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "2024-01-01.novabackup")));
        // The zip holds that launcher's preferences in the SharedPreferences XML format.
        zip.putNextEntry(new ZipEntry("com.teslacoilsw.launcher_preferences.xml"));
        zip.write(("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>"
                + "<string name=\"folder_animation\">ZOOM</string>"
                + "<int name=\"desktop_label_color\" value=\"-16711936\" />"
                + "<int name=\"folder_window_color\" value=\"-1\" />"
                + "<float name=\"desktop_label_size_sp\" value=\"13.0\" />"
                + "<boolean name=\"desktop_show_labels\" value=\"true\" />"
                + "<boolean name=\"desktop_label_single_line\" value=\"true\" />"
                + "<boolean name=\"desktop_label_shadow\" value=\"true\" />"
                + "</map>").getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();

        importRow.performClick();
        ListScreens.tapItem(ListScreens.dialog(), "2024-01-01");
        ListScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fx.app.getString(R.string.toast_nova_config_import_successful).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The single label size is copied to both the portrait and the landscape text size.
        assertEquals(13f, prefs.getFloatPref("folderwidget_label_text_size", 0f), 0f);
        assertEquals(13f, prefs.getFloatPref("folderwidget_label_text_size_landscape", 0f), 0f);
        assertEquals(-16711936, prefs.getIntPref("folder_label_text_color", 0));
        // Single-line labels in the backup become two_line_label false.
        assertFalse(prefs.getBooleanPref("two_line_label", true));
        assertTrue(prefs.getBooleanPref("folder_label_text_shadow", false));
        assertEquals(0, prefs.getIntPref("folderwidget_app_layout_type", -1));
        // The ZOOM folder animation maps to the scale animation, and the folder window colour is
        // copied to the expanded background.
        assertEquals(OnSiteFolderActivity.ANIMATION_SCALE, prefs.getIntPref("folder_expand_animation", -1));
        assertEquals(-1, prefs.getIntPref("folder_expand_background_color", 0));
        // The speed factor is not in the backup, so the value 2 comes from the import itself.
        assertEquals(2, prefs.getIntPref("folder_expand_animation_speed_factor", 0));
    }
}
