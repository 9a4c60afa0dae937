/*
 * Does package-change work on the IntentService worker thread. A "package_replaced" intent makes
 * TriggerManager refresh the named package, and "package_removed" makes it remove that package.
 * Any other action, or no action, is ignored.
 */
package com.melnovik.backgroundservice;

import android.app.IntentService;
import android.content.Intent;

import com.melnovik.trigger.TriggerManager;

public class CAWIntentService extends IntentService {

	public CAWIntentService() {
		super("CAWIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		String pkgName;
		if (action != null) {
			if (action.equals("package_replaced")) {
				pkgName = intent.getStringExtra("packagename");
				TriggerManager.getInstance(getApplicationContext()).refreshPackage(getApplicationContext(), pkgName);
			}
			else if (action.equals("package_removed")) {
				pkgName = intent.getStringExtra("packagename");
				TriggerManager.getInstance(getApplicationContext()).removePackage(getApplicationContext(), pkgName);
			}
		}
	}

}
