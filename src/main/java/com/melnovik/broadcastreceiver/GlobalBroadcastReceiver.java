package com.melnovik.broadcastreceiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melnovik.R;
import com.melnovik.backgroundservice.BackgroundServiceControl;
import com.melnovik.backgroundservice.CAWIntentService;
import com.melnovik.trigger.TriggerManager;

import java.util.HashSet;

/** A BroadcastReceiver for Bluetooth, package, boot and intent trigger broadcasts. */
public class GlobalBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		// The intent trigger actions come from string resources and are compared at runtime.
		final String CONFIG_INTENT_TRIGGER_ACTION_ACTIVATE = context.getResources().getString(R.string.config_intent_trigger_action_activate);
		final String CONFIG_INTENT_TRIGGER_ACTION_INACTIVATE = context.getResources().getString(R.string.config_intent_trigger_action_deactivate);
		TriggerManager manager = TriggerManager.getInstance(context);
		String action = intent.getAction();
		Bundle extras = intent.getExtras();

		// Only devices not among the discoverable devices are tracked. A connection adds the address
		// to the active hidden devices and a disconnection removes it. These broadcasts are expected to carry
		// the device extra.
		if (action.equals(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED)
				|| action.equals(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			BluetoothDevice btDevice = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
			HashSet<String> addrs = manager.getPrefs().getDiscoverableBtDevices();
			String addr = btDevice.getAddress();
			if (!addrs.contains(addr)) {
				if (action.equals(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED)) {
					manager.getPrefs().addActiveHiddenBtDevice(addr);
				}
				else {
					manager.getPrefs().removeActiveHiddenBtDevice(addr);
				}
			}
		}
		else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// ERROR is the default, so a missing state extra never matches STATE_OFF.
			int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (btState == BluetoothAdapter.STATE_OFF) {
				// Clear Bluetooth devices when Bluetooth is turned off.
				manager.getPrefs().clearActiveHiddenBtDevices();
			}
		}
		else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			// Let the service remove the uninstalled package
			boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			Uri packageUri = intent.getData();
			String pkgName = packageUri.getSchemeSpecificPart();
			// A removal that is part of an update is skipped, because the package is still
			// installed and the replaced branch refreshes it.
			if (pkgName != null && pkgName.length() > 0 && !isUpdate) {
				Intent service = new Intent(context, CAWIntentService.class);
				service.setAction("package_removed");
				service.putExtra("packagename", pkgName);
				context.startService(service);
			}
		}
		else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			// Let the service refresh the updated package
			Uri packageUri = intent.getData();
			String pkgName = packageUri.getSchemeSpecificPart();
			Intent service = new Intent(context, CAWIntentService.class);
			service.setAction("package_replaced");
			service.putExtra("packagename", pkgName);
			context.startService(service);
		}
		else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Restart the background service after boot if triggers exist.
			manager.clearActiveTriggerIds();
			manager.getPrefs().clearActiveHiddenBtDevices();
			if (manager.isEnabled() && manager.getTriggerTypes(context).size() > 0) {
				BackgroundServiceControl.startBackgroundService(context);
			}
		}
		else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			// Active hidden devices are kept here, since Bluetooth connections survive an update of this
			// app.
			manager.clearActiveTriggerIds();
			if (manager.isEnabled() && manager.getTriggerTypes(context).size() > 0) {
				BackgroundServiceControl.startBackgroundService(context);
			}			
		}
		else if (action.equals(CONFIG_INTENT_TRIGGER_ACTION_ACTIVATE) || action.equals(CONFIG_INTENT_TRIGGER_ACTION_INACTIVATE)) {
			// The tag comes from extra "t". It is ignored when the manager is disabled or the tag
			// is missing.
			if (manager.isEnabled() && extras != null && extras.getString("t") != null) {
				String tag = extras.getString("t");
				if (action.equals(CONFIG_INTENT_TRIGGER_ACTION_ACTIVATE)) {
					manager.addDirectTriggeredAction(tag);
				}
				else {
					manager.removeDirectTriggeredAction(tag);
				}
			}
		}
	}
}
