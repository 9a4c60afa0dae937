/*
 * Replaces LocalBroadcastManager.getInstance with a lookup by application, so a manager never
 * serves more than one test. The first call for an application builds a manager through the
 * library's constructor; later calls from any context of that application get the same one.
 */
package com.melnovik;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One LocalBroadcastManager per application, as on a device, where a process has one application. Robolectric
 * gives each test a new application but keeps the library's static instance, so without this a service or
 * screen left from an earlier test would receive this test's broadcasts. robolectric.properties registers it.
 */
@Implements(value = LocalBroadcastManager.class, isInAndroidSdk = false)
public class HostLocalBroadcasts {
    /**
     * Weak keys let the applications of finished tests, and their managers, be garbage collected.
     */
    private static final Map<Context, LocalBroadcastManager> managers = new WeakHashMap<>();

    @Implementation
    protected static LocalBroadcastManager getInstance(Context context) {
        // Holding the map's lock makes lookup and insert one step, so two threads cannot build two
        // managers for the same application.
        synchronized (managers) {
            // Activities, services and the application map to one key, so all of them share a
            // manager.
            Context app = context.getApplicationContext();
            LocalBroadcastManager manager = managers.get(app);
            if (manager == null) {
                // The constructor is not public, so it is called through reflection with the
                // application context.
                manager = ReflectionHelpers.callConstructor(LocalBroadcastManager.class,
                        ReflectionHelpers.ClassParameter.from(Context.class, app));
                managers.put(app, manager);
            }
            return manager;
        }
    }
}
