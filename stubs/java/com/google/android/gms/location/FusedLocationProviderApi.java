// Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location): Play services need
// the Play services app on a device, which can't be had here. It answers from Android's LocationManager: the newest
// last known fix of any provider, and one-shot updates (the first fix any provider reports).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client.getContext());
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // provider not allowed
            }
        }
        return best;
    }

    /**
     * The request is ignored: every provider is asked for updates with zero minimum time and
     * distance.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            private boolean delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (delivered) return;
                delivered = true;
                removeLocationUpdates(client, listener);
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, forward);
        requestAll(client.getContext(), forward);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager(client.getContext()).removeUpdates(forward);
        }
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static void requestAll(Context context, android.location.LocationListener listener) {
        LocationManager manager = locationManager(context);
        for (String provider : manager.getAllProviders()) {
            try {
                // Fixes arrive on the main looper whatever the calling thread, where Play services
                // calls back on the caller's looper.
                manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // provider not allowed
            }
        }
    }
}
