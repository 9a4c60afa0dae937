// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location): Play services need the
// Play services app on a device, which can't be had here. The priority is accepted and not used.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
