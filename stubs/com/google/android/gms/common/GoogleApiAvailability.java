/*
 * Stand-in for Google Play services' GoogleApiAvailability: the Play services stand-ins are always present,
 * so availability answers ConnectionResult.SUCCESS (ConnectionResult is the served play-services-basement class).
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
