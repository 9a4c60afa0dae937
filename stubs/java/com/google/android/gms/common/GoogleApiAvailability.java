// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common): Play services need the
// Play services app on a device, which can't be had here. It explains no error code, so it gives no dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
