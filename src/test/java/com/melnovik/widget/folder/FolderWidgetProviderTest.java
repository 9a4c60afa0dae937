/*
 * Tests what the folder widget renders and where a click on it leads. Each check pushes an update
 * to every folder widget through WidgetBroadcaster and reads the view applied to one widget id
 * from the shadow AppWidgetManager. Widgets are bound to profiles with fx.placeWidget, triggers
 * are made with fx.trigger, and the active set comes from setActiveTriggerIds. After each change
 * the tests call update() again, because the view only reflects the last update applied.
 */
package com.melnovik.widget.folder;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.model.TriggerRule;
import com.melnovik.trigger.EngineFixture;
import com.melnovik.widget.WidgetBroadcaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.LinkedHashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderWidgetProviderTest {

    private final EngineFixture fx = new EngineFixture();

    /**
     * Draining the looper lets the provider handle the update broadcast before the widget's view
     * is read.
     */
    private View update(int widgetId) {
        WidgetBroadcaster.notifyAllFolderWidgets(fx.app);
        ShadowLooper.idleMainLooper();
        return shadowOf(AppWidgetManager.getInstance(fx.app)).getViewFor(widgetId);
    }

    private static String label(View widget) {
        return ((TextView) widget.findViewById(R.id.tv_label)).getText().toString();
    }

    /**
     * Only active triggers of the widget's own profile count, and with none active the label is
     * the profile name. Elsewhere is active but belongs to another profile, so it never shows.
     * Without custom_priority, Office is shown over Music; with it, Music's priority 5 wins.
     */
    @Test
    public void widgetShowsTheTopActiveTriggerOfItsProfileElseTheDefaultAndOpensTheProfile() {
        long home = fx.profile("Home");
        long other = fx.profile("Other");
        int widgetId = fx.placeWidget(home);
        TriggerRule music = fx.trigger(home, "Music", 1);
        music.priority = 5;
        // The priority is written back to the store, since the provider reads triggers from there
        // and not from this object.
        fx.manager.triggerStore.updateTrigger(music);
        TriggerRule office = fx.trigger(home, "Office", 4, "7");
        TriggerRule elsewhere = fx.trigger(other, "Elsewhere", 13, "1", "{\"t\":1,\"c\":[]}", "{\"t\":2,\"c\":[]}");

        assertEquals("Home", label(update(widgetId)));

        // Insertion order is Music, Office, Elsewhere, so Office being shown is not because it
        // comes first in the set.
        fx.manager.setActiveTriggerIds(new LinkedHashSet<>(Arrays.asList(music.id, office.id, elsewhere.id)));
        View widget = update(widgetId);
        assertEquals("Office", label(widget));
        assertNotNull(((ImageView) widget.findViewById(R.id.iv_widget_folder)).getDrawable());

        fx.manager.getPrefs().setBooleanPref("custom_priority", true);
        widget = update(widgetId);
        assertEquals("Music", label(widget));

        widget.findViewById(R.id.ll_root).performClick();
        Intent opened = shadowOf(fx.app).getNextStartedActivity();
        assertEquals(OnSiteFolderActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(home, opened.getLongExtra("profileId", -1));
        assertEquals(1, opened.getIntExtra("actioncount", -1));
    }

    /**
     * For example, with home widget 1, other widget 2 and Walk id 3, Park gets id 103: 1×100+103
     * and 2×100+3 are both 203. Each widget must still open its own profile.
     */
    @Test
    public void twoWidgetsEachOpenTheirOwnProfileWhateverTheirTriggersIds() {
        long home = fx.profile("Home");
        long other = fx.profile("Other");
        int homeWidget = fx.placeWidget(home);
        int otherWidget = fx.placeWidget(other);
        TriggerRule walk = fx.trigger(other, "Walk", 1);
        TriggerRule park = new TriggerRule("Park", true, 1, new String[0], new String[]{"com.example.mail"}, true, home);
        park.id = (otherWidget - homeWidget) * 100 + walk.id; // widget id × 100 + trigger id is the same for both
        fx.manager.triggerStore.insertTrigger(park);
        fx.manager.setActiveTriggerIds(new LinkedHashSet<>(Arrays.asList(walk.id, park.id)));

        // Each widget is refreshed right before its click, so the intent checked is the one from
        // its latest update.
        update(homeWidget).findViewById(R.id.ll_root).performClick();
        assertEquals(home, shadowOf(fx.app).getNextStartedActivity().getLongExtra("profileId", -1));
        update(otherWidget).findViewById(R.id.ll_root).performClick();
        assertEquals(other, shadowOf(fx.app).getNextStartedActivity().getLongExtra("profileId", -1));
    }
}
