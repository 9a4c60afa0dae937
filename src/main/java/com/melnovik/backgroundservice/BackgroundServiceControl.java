/*
 * Static helpers that start and stop DalleTraBackgroundService through the given Context. Stopping
 * also clears the active trigger kept in PreferencesStore.
 */
package com.melnovik.backgroundservice;

import android.content.Context;
import android.content.Intent;

import com.melnovik.prefs.PreferencesStore;

public class BackgroundServiceControl {

    /**
     * Starts the Android service DalleTraBackgroundService.
     */
    public static void startBackgroundService(Context context) {    	    
        context.startService(new Intent(context, DalleTraBackgroundService.class));
    }
	
    /**
     * Stops DalleTraBackgroundService and clears the active trigger.
     */
    public static void stopBackgroundService(Context context) {
    	PreferencesStore prefs = PreferencesStore.getInstance(context);
        context.stopService(new Intent(context, DalleTraBackgroundService.class));
        // The active trigger is cleared after the stop request, so the preferences report no
        // trigger once the service is asked to stop.
        prefs.clearActiveTrigger();
    }

}
