// Stand-in for Google Maps (Google Play services, com.google.android.gms.maps): Play services need the Play services
// app on a device, which can't be had here, and a map renderer is not rebuilt. With no map drawn, the settings
// change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
