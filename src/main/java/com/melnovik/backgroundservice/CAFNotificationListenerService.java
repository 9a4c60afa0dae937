/*
 * Tracks which monitored packages currently have notifications showing. It mirrors them into the
 * active-notification list in PreferencesStore and announces each change with a local broadcast
 * that carries the package name. A package counts as monitored when the field after the first
 * colon of some notification trigger names it. A post adds a package only if it is not already
 * active, and a removal drops it only if it is. Each state change therefore sends one broadcast,
 * not one per notification. Notifications from this app itself are ignored.
 */
package com.melnovik.backgroundservice;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.melnovik.prefs.PreferencesStore;

public class CAFNotificationListenerService extends NotificationListenerService {

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		String pkgName = sbn.getPackageName();
		if (!pkgName.equals(getApplicationContext().getPackageName())) {
			PreferencesStore prefs = PreferencesStore.getInstance(getApplicationContext());
			if (isMonitoredPackage(pkgName, prefs) && !isActivePackage(pkgName, prefs)) {
				prefs.addActiveNotification(pkgName);
				// Send a broadcast that a package's notifications have become active.
				Intent broadcast = new Intent("notification_posted");
				broadcast.putExtra("packagename", pkgName);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
			}
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		String pkgName = sbn.getPackageName();
		if (!pkgName.equals(getApplicationContext().getPackageName())) {
			PreferencesStore prefs = PreferencesStore.getInstance(getApplicationContext());
			if (isMonitoredPackage(pkgName, prefs) && isActivePackage(pkgName, prefs)) {
				prefs.removeActiveNotification(pkgName);
				// Send a broadcast that a package's notifications are no longer active.
				Intent broadcast = new Intent("notification_removed");
				broadcast.putExtra("packagename", pkgName);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
			}
		}
	}

	private boolean isMonitoredPackage(String pkgName, PreferencesStore prefs) {
		for (String notifTrigger : prefs.getNotificationTriggers()) {
			// Each trigger is expected to contain a colon. For example, "x:com.example.app"
			// matches the package com.example.app.
			if (notifTrigger.split(":")[1].equals(pkgName)) {
				return true;
			}
		}
		return false;
	}

	private boolean isActivePackage(String pkgName, PreferencesStore prefs) {
		for (String apkPackage : prefs.getActiveNotifications()) {
			if (apkPackage.equals(pkgName)) {
				return true;
			}
		}
		return false;
	}

}
