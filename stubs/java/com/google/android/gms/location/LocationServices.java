// Stand-in for Google Play services' LocationServices (com.google.android.gms.location): Play services need the
// Play services app on a device, which can't be had here. The fused provider and geofencing answer from Android's
// own LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
