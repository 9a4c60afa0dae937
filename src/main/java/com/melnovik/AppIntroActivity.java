/*
 * Runs the first-launch intro of four slides. Skip and done each log their own event, open
 * MainActivity and close the intro. Meanwhile, SetupTask runs on a background thread: it inserts a
 * default IdGroup and its trigger rules, then writes initial preferences derived from installed
 * packages and the default home app. The task ends by marking setup as completed. Nothing here
 * waits for the task or cancels it when the intro is left.
 */
package com.melnovik;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.melnovik.config.FolderStyle;
import com.melnovik.config.LauncherFlags;
import com.melnovik.config.WidgetConfig;
import com.melnovik.database.LauncherDatabase;
import com.melnovik.triggers.IntroPageFragment;
import com.melnovik.model.IdGroup;
import com.melnovik.model.TriggerRule;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.foldericon.FolderIconRenderer;
import com.melnovik.trigger.TriggerManager;
import com.melnovik.widget.folder.layout.FolderLayouts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppIntroActivity extends com.github.paolorotolo.appintro.AppIntro {

    private PackageManager packageManager;
    private TriggerManager triggerManager;
    private PreferencesStore settings;
    private LauncherDatabase profileStore;
    private com.google.firebase.analytics.FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        packageManager = getPackageManager();
        profileStore = LauncherDatabase.getInstance(this);
        triggerManager = TriggerManager.getInstance(this);
        // Preferences are taken from the trigger manager rather than fetched on their own.
        settings = triggerManager.getPrefs();
        analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);

        addSlide(IntroPageFragment.newInstance(R.string.welcome_1_title, R.drawable.appintro_1, R.string.welcome_1_text));
        addSlide(IntroPageFragment.newInstance(R.string.welcome_2_title, R.drawable.appintro_2, R.string.welcome_2_text));
        addSlide(IntroPageFragment.newInstance(R.string.welcome_3_title, R.drawable.appintro_3, R.string.welcome_3_text));
        addSlide(IntroPageFragment.newInstance(R.string.welcome_5_title, R.drawable.appintro_4, R.string.welcome_5_text));

        setSkipText(getString(R.string.welcome_skip));
        setDoneText(getString(R.string.welcome_done));

        setBarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.caw_colorPrimary));
        setSeparatorColor(android.support.v4.content.ContextCompat.getColor(this, R.color.caw_colorPrimary));

        // doInBackground runs off the main thread, and onPostExecute then runs on the main thread.
        new SetupTask().execute();
    }

    @Override
    protected int getLayoutId() {
        // Supplies the layout that the AppIntro base class inflates.
        return R.layout.activity_intro;
    }

    @Override
    public void onSkipPressed(Fragment fragment) {
        super.onSkipPressed(fragment);
        analytics.logEvent("intro_skipped", null);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onDonePressed(Fragment fragment) {
        super.onDonePressed(fragment);
        analytics.logEvent("intro_completed", null);
        // Identical to the skip path apart from the analytics event name.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    public class SetupTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            IdGroup profile = new IdGroup(getString(R.string.default_profile_name));
            profile.id = WidgetConfig.defaultProfileId;

            // Triggers link to the id returned by insertProfile, not to the preset id.
            long profileId = profileStore.insertProfile(profile);

            // trigger type 11
            TriggerRule trigger = new TriggerRule(
                    getString(R.string.default_trigger_name),
                    true, 11, new String[]{},
                    new String[]{getPackageName()}, true, profileId);

            // The default rule lists only this app's own package, is linked to profileId, and gets
            // a fixed id from WidgetConfig before it is inserted.
            trigger.id = WidgetConfig.defaultTriggerId;

            profileStore.insertTrigger(trigger);

            List<String> allowedPkgList = Arrays.asList(WidgetConfig.musicPlayerPackages);
            // Shuffling randomises which players are picked when more than maxSelectedApps of the
            // listed packages are installed.
            Collections.shuffle(allowedPkgList);

            List<String> installedMusicPlayerList = new ArrayList<String>();

            for (String pkg : allowedPkgList) {

                try {
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed, and the empty catch just moves on to the next one.
                    packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                    installedMusicPlayerList.add(pkg);
                } catch (PackageManager.NameNotFoundException e) {
                }

                // The cap is checked after every package, so the loop stops as soon as
                // maxSelectedApps installed players are found.
                if (installedMusicPlayerList.size() >= WidgetConfig.maxSelectedApps) {
                    break;
                }
            }

            // The second rule is added only when at least one listed player is installed.
            // trigger_count then records how many rules were seeded, either 2 or 1.
            if (installedMusicPlayerList.size() > 0) {

                // trigger type 1
                TriggerRule trigger1 = new TriggerRule(
                        getString(R.string.trigger_name_1),
                        true, 1, new String[]{},
                        installedMusicPlayerList.toArray(
                                new String[installedMusicPlayerList.size()]),
                        true, profileId);

                profileStore.insertTrigger(trigger1);

                analytics.setUserProperty("trigger_count", "2");
            } else {
                analytics.setUserProperty("trigger_count", "1");
            }

            try {
                // The same presence check is made for one fixed package, and the matching trigger
                // setting is enabled only if that package is installed.
                packageManager.getPackageInfo("net.dinglisch.android.taskerm", PackageManager.GET_ACTIVITIES);
                settings.setTaskerTriggerEnabled(true);
            } catch (PackageManager.NameNotFoundException e) {
            }

            PackageManager pm = getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // null is stored when nothing resolves, and that same value, null or not, is passed to
            // LauncherFlags and FolderStyle.
            String defaultLauncherPackage = (ri != null && ri.activityInfo != null) ? ri.activityInfo.packageName : null;
            settings.setStringPref("launcher_packagename", defaultLauncherPackage);

            // The flags chosen for the launcher package supply the expanded folder style and the
            // expand animation.
            LauncherFlags launcherFlags = LauncherFlags.forLauncherPackage(defaultLauncherPackage);

            settings.setIntPref("folderwidget_style",
                    launcherFlags.expandedFolderStyle);

            settings.setIntPref("folder_expand_animation",
                    launcherFlags.expandAnimation);

            FolderStyle folderStyle = FolderStyle.styleForLauncher(getApplicationContext(), defaultLauncherPackage);

            settings.setIntPref("folderwidget_app_layout_type", folderStyle.appLayoutType);

            // The key suffix comes from sizeCodes indexed by appLayoutType, so appLayoutType must be a valid
            // index into that array.
            settings.setIntArrayPref("folderwidget_app_layout_config_" + FolderLayouts.sizeCodes[folderStyle.appLayoutType],
                    folderStyle.appLayoutConfig);

            settings.setIntPref("folderwidget_background_type", folderStyle.backgroundType);

            // The key suffix is the background type number itself; for example, type 2 gives
            // folderwidget_background_config_2.
            settings.setIntArrayPref("folderwidget_background_config_" + folderStyle.backgroundType,
                    folderStyle.backgroundConfig);

            // Runs after the style preferences above are written, so the refreshed icons reflect
            // them.
            FolderIconRenderer.refreshAllFolderIcons(AppIntroActivity.this);

            // These properties start at "0", while the style properties mirror the values just
            // written.
            analytics.setUserProperty("rotation_enabled", "0");
            analytics.setUserProperty("custom_priority", "0");
            analytics.setUserProperty("combined_unlocked", "0");
            analytics.setUserProperty("expanded_folder_style", String.valueOf(launcherFlags.expandedFolderStyle));
            analytics.setUserProperty("folder_style", String.valueOf(folderStyle.appLayoutType));

            // Written last, so the flag is set only when every earlier step ran without throwing.
            settings.setBooleanPref("setup_completed", true);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is always null here, and it is passed to onSetupFinished, which does
            // nothing in this class.
            onSetupFinished(result);
        }

        protected void onSetupFinished(String result) {
        }
    }
}
