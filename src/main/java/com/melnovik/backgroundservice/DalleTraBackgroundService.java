/*
 * A TriggerService subclass that uses a plain TriggerReceiver and reports no active types.
 * getActiveTypes returns a new empty set on each call.
 */
package com.melnovik.backgroundservice;

import java.util.HashSet;

public class DalleTraBackgroundService extends TriggerService {

	@Override
	protected TriggerReceiver createReceiver() {
		return new TriggerReceiver();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected HashSet<Integer> getActiveTypes() {
		HashSet<Integer> types = new HashSet<Integer>();
		return types;
	}
}
