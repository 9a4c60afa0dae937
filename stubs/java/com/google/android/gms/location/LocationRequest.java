// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location): Play services need the
// Play services app on a device, which can't be had here. It only holds the priority.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }
}
