/*
 * Drives the folder widget's configure activity the way a launcher would and checks what each
 * setup path leaves behind: the config row stored per profile, the trigger_changed local
 * broadcast, the started background service, the rendered widget view, the activity result and
 * whether the customize tutorial opens. place() is the shared entry point. It reads the configure
 * class from the provider's appwidget XML, registers a new widget id with the shadow
 * AppWidgetManager, launches that class with the id and then drains the main looper. Profiles and
 * the multi_profile_mode pref must be set on the fixture before place(), because the
 * single-profile and no-profile paths save or cancel inside setup itself. The last test exercises
 * the tutorial activity on its own.
 */
package com.melnovik.widget.folder;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnovik.CustomizeTutorialDialogActivity;
import com.melnovik.R;
import com.melnovik.backgroundservice.DalleTraBackgroundService;
import com.melnovik.database.WidgetConfigDatabase;
import com.melnovik.model.TriggerParams;
import com.melnovik.trigger.EngineFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderWidgetConfigTest {

    /**
     * JUnit creates a new test instance for each test method, so every test starts from its own
     * fixture, with its own app, manager, store and broadcast log.
     */
    private final EngineFixture fx = new EngineFixture();

    /** What a launcher does on placing the widget: start the provider info's configure activity with the new id. */
    private ActivityController<? extends Activity> place() throws Exception {
        // GET_META_DATA is what fills receiver.metaData; without it the lookup on the next line
        // would have no bundle to read.
        ActivityInfo receiver = fx.app.getPackageManager().getReceiverInfo(
                new ComponentName(fx.app, FolderWidgetProvider.class), PackageManager.GET_META_DATA);
        // The android.appwidget.provider meta-data holds the resource id of the provider XML,
        // whose root tag carries the configure attribute.
        XmlResourceParser xml = fx.app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.getEventType() != XmlPullParser.START_TAG) xml.next();
        // The value is used both as a component class name and for Class.forName, so it must be a
        // fully qualified name of an Activity subclass.
        String configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        // The shadow inflates widget_folder for the new id, and later getViewFor calls read back
        // whatever the provider or config screen applied to it.
        int widgetId = shadowOf(AppWidgetManager.getInstance(fx.app)).createWidget(FolderWidgetProvider.class, R.layout.widget_folder);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(fx.app, configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() runs the activity through create, start and resume, so paths that finish during
        // onCreate are already finishing when this returns.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(configure).asSubclass(Activity.class), intent).setup();
        // Runs work the activity posted to the main thread during setup, so callers see the state
        // after it has completed.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Reads the id back from the launching intent; -1 means the extra is absent.
     */
    private static int widgetId(Activity config) {
        return config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }

    /**
     * Two profiles plus multi_profile_mode keep the activity open with a profile picker, and the
     * confirm path must do every side effect at once.
     */
    @Test
    public void multiProfileSetupOffersTheProfilesAndAFixedLabelThenSavesStartsAndUpdates() throws Exception {
        fx.profile("Home");
        long work = fx.profile("Work");
        fx.manager.getPrefs().setBooleanPref("multi_profile_mode", true);

        Activity config = place().get();
        int widgetId = widgetId(config);
        Spinner profiles = config.findViewById(R.id.sp_profile);
        assertEquals(View.VISIBLE, config.findViewById(R.id.ll_select_profile).getVisibility());
        assertEquals(2, profiles.getCount());
        assertFalse(config.isFinishing());
        // Index 1 is Work, the second profile created; the lookup by Work's id below shows the
        // picker keeps creation order.
        profiles.setSelection(1);
        // The spinner delivers its selection callback later, so the looper is drained before the
        // other inputs are given.
        ShadowLooper.idleMainLooper();
        // Switches on the fixed label; that choice is stored as label_type "1", while the default
        // save in the next test stores "0".
        config.findViewById(R.id.sc_fixed_label).performClick();
        ((TextView) config.findViewById(R.id.et_label)).setText(" Desk ");
        config.findViewById(R.id.bt_confirm).performClick();
        // Lets the broadcast, service start and widget update queued by the confirm click run
        // before the checks.
        ShadowLooper.idleMainLooper();

        HashMap<Integer, TriggerParams> stored = WidgetConfigDatabase.getInstance(fx.app).getWidgetConfigsByProfile(work);
        // The label was entered as " Desk " and is stored trimmed.
        assertEquals("Desk", stored.get(widgetId).extras.get("label"));
        assertEquals("1", stored.get(widgetId).extras.get("label_type"));
        assertTrue(fx.localBroadcasts.contains("trigger_changed"));
        assertEquals(DalleTraBackgroundService.class.getName(), shadowOf(fx.app).getNextStartedService().getComponent().getClassName());
        View widget = shadowOf(AppWidgetManager.getInstance(fx.app)).getViewFor(widgetId);
        // The rendered text is trimmed before comparing, so only the label itself has to match.
        assertEquals("Desk", ((TextView) widget.findViewById(R.id.tv_label)).getText().toString().trim());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The result intent must carry the same widget id the launcher passed in.
        assertEquals(widgetId, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(config.isFinishing());
        assertEquals(CustomizeTutorialDialogActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With a single profile there is nothing to pick, so the config is saved during place(). A
     * second widget adds a row but sends no trigger_changed and opens no tutorial.
     */
    @Test
    public void singleProfileSetupSavesAtOnceAndASecondWidgetNeitherRefreshesTriggersNorRepeatsTheTutorial() throws Exception {
        long home = fx.profile("Home");
        Activity first = place().get();
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertEquals("0", WidgetConfigDatabase.getInstance(fx.app).getWidgetConfigsByProfile(home).get(widgetId(first)).extras.get("label_type"));
        assertEquals(CustomizeTutorialDialogActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // Clears the log so the check on the second placement sees only what that placement sends.
        fx.localBroadcasts.clear();

        Activity second = place().get();
        // A count of two shows the second widget got its own row rather than replacing the first.
        assertEquals(2, WidgetConfigDatabase.getInstance(fx.app).getWidgetConfigsByProfile(home).size());
        assertFalse(fx.localBroadcasts.contains("trigger_changed"));
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    /**
     * With no profile, setup cancels and finishes by itself. With a profile in multi-profile mode,
     * the cancel button cancels and stores nothing.
     */
    @Test
    public void cancelAndMissingProfilesGiveRESULT_CANCELED() throws Exception {
        Activity noProfiles = place().get();
        assertTrue(noProfiles.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noProfiles).getResultCode());

        // Home is created only after the first placement, so the empty check at the end concerns
        // only the cancelled widget.
        long home = fx.profile("Home");
        // Multi-profile mode keeps the activity waiting for input instead of saving at once, so
        // the cancel button can be reached.
        fx.manager.getPrefs().setBooleanPref("multi_profile_mode", true);
        Activity config = place().get();
        config.findViewById(R.id.tv_bt_cancel).performClick();
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        assertTrue(WidgetConfigDatabase.getInstance(fx.app).getWidgetConfigsByProfile(home).isEmpty());
    }

    /**
     * The pager starts on page 0, and each click of bt_next advances it by one. On the last page
     * the button reads the finish string and a further click closes the dialog, while skip closes
     * it from the first page.
     */
    @Test
    public void tutorialHasFourPagesThroughNextAndSkipCloses() {
        Activity tutorial = Robolectric.buildActivity(CustomizeTutorialDialogActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.vp_pager);
        assertEquals(4, pager.getAdapter().getCount());
        TextView next = tutorial.findViewById(R.id.bt_next);
        // Three clicks take the pager from page 0 through pages 1, 2 and 3; the fourth click comes
        // after the loop.
        for (int page = 1; page < 4; page++) {
            next.performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(tutorial.getString(R.string.customize_tutorial_finish), next.getText().toString());
        assertFalse(tutorial.isFinishing());
        next.performClick();
        assertTrue(tutorial.isFinishing());

        Activity skipped = Robolectric.buildActivity(CustomizeTutorialDialogActivity.class).setup().get();
        skipped.findViewById(R.id.tv_skip).performClick();
        assertTrue(skipped.isFinishing());
    }
}
