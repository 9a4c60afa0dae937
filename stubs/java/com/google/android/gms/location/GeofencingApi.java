// Stand-in for Google Play services' GeofencingApi (com.google.android.gms.location): Play services need the Play
// services app on a device, which can't be had here. It remembers the circles of each PendingIntent and, as fixes
// arrive from Android's LocationManager, sends that PendingIntent with ENTER or EXIT when a fix crosses a circle
// (a circle the first fix finds the device inside is entered, as with the default initial trigger).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private final Map<PendingIntent, Map<String, CircleGeofence>> fences = new LinkedHashMap<>();
    private final Map<PendingIntent, Map<String, Boolean>> inside = new LinkedHashMap<>();
    private Context context;

    private final android.location.LocationListener fixListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            check(location);
        }
    };

    public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        // A call with another client context drops every fence registered before, which Play
        // services does not do.
        if (context != client.getContext()) {
            fences.clear();
            inside.clear();
            context = client.getContext();
            FusedLocationProviderApi.requestAll(context, fixListener);
        }
        Map<String, CircleGeofence> circles = fences.get(intent);
        if (circles == null) {
            circles = new LinkedHashMap<>();
            fences.put(intent, circles);
            inside.put(intent, new LinkedHashMap<String, Boolean>());
        }
        for (Geofence geofence : request.getGeofences()) {
            circles.put(geofence.getRequestId(), (CircleGeofence) geofence);
            inside.get(intent).remove(geofence.getRequestId());
        }
        // The last known fix is checked right away, so an ENTER may be sent from inside this call
        // rather than later.
        Location last = LocationServices.FusedLocationApi.getLastLocation(client);
        if (last != null) check(last);
    }

    public void removeGeofences(GoogleApiClient client, PendingIntent intent) {
        fences.remove(intent);
        inside.remove(intent);
        if (fences.isEmpty() && context != null) {
            FusedLocationProviderApi.locationManager(context).removeUpdates(fixListener);
            context = null;
        }
    }

    private void check(Location location) {
        for (Map.Entry<PendingIntent, Map<String, CircleGeofence>> entry : new ArrayList<>(fences.entrySet())) {
            Map<String, Boolean> states = inside.get(entry.getKey());
            List<String> entered = new ArrayList<>();
            List<String> exited = new ArrayList<>();
            for (CircleGeofence fence : entry.getValue().values()) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        fence.latitude, fence.longitude, distance);
                boolean in = distance[0] <= fence.radius;
                Boolean was = states.put(fence.requestId, in);
                if (in && (was == null || !was)) {
                    // Only the ENTER and EXIT bits are read; dwell transitions, which Play
                    // services supports, never fire here.
                    if ((fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) entered.add(fence.requestId);
                } else if (!in && was != null && was) {
                    if ((fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) exited.add(fence.requestId);
                }
            }
            send(entry.getKey(), Geofence.GEOFENCE_TRANSITION_ENTER, entered);
            send(entry.getKey(), Geofence.GEOFENCE_TRANSITION_EXIT, exited);
        }
    }

    private void send(PendingIntent pendingIntent, int transition, List<String> ids) {
        if (ids.isEmpty()) return;
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCES, ids.toArray(new String[0]));
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            removeGeofences(null, pendingIntent);
        }
    }
}
