package com.melnovik.backgroundservice;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Base service that obtains the device location through the Google Play services location API.
 */
public abstract class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	protected GoogleApiClient apiClient;
	private LocationRequest locationRequest;

	/** Creates the Google Play services API client */
	protected void createApiClient() {
		// The client is built once and reused by later calls. Call this before
		// connectOrRequestLocation, which assumes a non-null client.
		if (apiClient == null) {
			apiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API)
					.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
					.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
					.build();
		}
	}

	/** Connects the API client, or notifies subclasses right away if it is already connected */
	protected void connectOrRequestLocation() {
		// If the client is already connected, subclasses are notified now. Otherwise onConnected
		// notifies them once the connection, started here or still under way, completes.
		if (apiClient.isConnected()) {
			onLocationReady();
		} else if (!apiClient.isConnecting())
			apiClient.connect();
	}
	
	/** Request location updates */
	protected void startLocationUpdates() {
		// The request is created once and always asks for high accuracy.
		if (locationRequest == null) {
			locationRequest = LocationRequest.create();		
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}			
		// Call only from onLocationReady or later, because the fused API needs a connected client.
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
	}

	/** Disconnects the API client when the service is destroyed */
	@Override
	public void onDestroy() {
		// Disconnecting happens before super.onDestroy so that no location callbacks arrive after
		// teardown.
		stopLocationUpdates();
		super.onDestroy();
	}

	// Disconnects the API client.
	protected void stopLocationUpdates() {
		if (apiClient != null) {
			apiClient.disconnect();
		}
	}

	/** Called once the API client is connected */
	protected abstract void onLocationReady();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs when a GoogleApiClient object successfully connects.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		onLocationReady();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Nothing to do
	}

	/**
	 * Runs when a GoogleApiClient object fails to connect.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Nothing to do
	}
	
	/** Handles location updates by stopping updates and calling the handleLocation() method in subclasses. **/
	@Override
	public void onLocationChanged(Location location) {
		// Updates are one-shot. Each request is removed on the first fix, so handleLocation runs
		// once per startLocationUpdates call.
		LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
		handleLocation(location);
	}

	/** Do something with a new location */
	protected abstract void handleLocation(Location location);
}
