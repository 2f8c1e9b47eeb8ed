// Stand-in for Google Play services' class of this name: the Play services program on the phone
// cannot be had here. It stands for a phone that has Play services, and does only what the app
// calls.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** Always ConnectionResult.SUCCESS: the stand-in itself is the available service. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
