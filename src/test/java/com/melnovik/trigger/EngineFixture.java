/*
 * Builds the shared starting state for the engine tests. The constructor nulls the static instance
 * of the manager, the preference store and both databases, then creates a new TriggerManager and
 * registers a local receiver that records trigger broadcasts. The helpers then write profiles,
 * triggers and widget configs straight into those stores. send and isActive let a test fire a
 * system broadcast and read which triggers the manager holds active.
 */
package com.melnovik.trigger;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.melnovik.R;
import com.melnovik.database.LauncherDatabase;
import com.melnovik.database.WidgetConfigDatabase;
import com.melnovik.model.IdGroup;
import com.melnovik.model.TriggerParams;
import com.melnovik.model.TriggerRule;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.widget.folder.FolderWidgetProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The state the engine tests start from: fresh singletons, profiles with their default trigger,
 * triggers and placed folder widgets, stored as the app's own screens store them.
 */
public class EngineFixture {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created after the singletons are reset, so it and its triggerStore belong to this fixture's
     * application.
     */
    public final TriggerManager manager;
    /** Actions of the local broadcasts seen so far. */
    public final List<String> localBroadcasts = new ArrayList<>();

    public EngineFixture() {
        // The reset must come before getInstance below, or the manager would pick up stores left
        // over from an earlier test.
        for (Class<?> c : new Class<?>[]{TriggerManager.class, PreferencesStore.class, LauncherDatabase.class, WidgetConfigDatabase.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        manager = TriggerManager.getInstance(app);
        // Only these two actions are recorded.
        IntentFilter filter = new IntentFilter("trigger_status_changed");
        filter.addAction("trigger_changed");
        // LocalBroadcastManager delivers asynchronously through the main looper, so entries appear
        // in localBroadcasts only after the looper is idled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localBroadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** A profile with its default (type 11) trigger of the given name; returns the profile id. */
    public long profile(String defaultName) {
        // The id returned by the store is used, not the 0 passed in the IdGroup.
        long profileId = manager.triggerStore.insertProfile(new IdGroup(0, defaultName));
        // Every profile gets a type 11 trigger carrying the profile's own name.
        trigger(profileId, defaultName, 11);
        return profileId;
    }

    public TriggerRule trigger(long profileId, String name, int type, String... params) {
        TriggerRule rule = new TriggerRule(name, true, type, params, new String[]{"com.example.mail"}, true, profileId);
        // The stored id is written back onto the rule, so callers and isActive can find it in the
        // manager's active set.
        rule.id = manager.triggerStore.insertTrigger(rule);
        return rule;
    }

    /** A folder widget on the home screen showing the profile, with its stored config. */
    public int placeWidget(long profileId) {
        // The shadow creates a widget bound to FolderWidgetProvider with the folder layout and
        // returns its new id.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FolderWidgetProvider.class, R.layout.widget_folder);
        TriggerParams config = new TriggerParams(widgetId, 1, profileId);
        config.extras.put("label_type", "0");
        // The config is stored under the new widget id, so the widget shows the given profile.
        WidgetConfigDatabase.getInstance(app).insertWidgetConfig(config);
        return widgetId;
    }

    public void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the receivers before send returns, so a test can assert right after.
        ShadowLooper.idleMainLooper();
    }

    public boolean isActive(TriggerRule rule) {
        // Activity is judged only by the rule's id being in the manager's active set.
        return manager.getActiveTriggerIds().contains(rule.id);
    }
}
