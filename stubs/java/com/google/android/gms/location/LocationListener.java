// Stand-in for Google Play services' location LocationListener (com.google.android.gms.location): Play services
// need the Play services app on a device, which can't be had here.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
