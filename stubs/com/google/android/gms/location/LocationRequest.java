/*
 * Stand-in for Google Play services' LocationRequest: how often and how precisely locations are wanted.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private long fastestInterval = 600000;
    private int priority = 102;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The same request for the platform's LocationManager (the quality constants are the same numbers). */
    android.location.LocationRequest toPlatformRequest() {
        return new android.location.LocationRequest.Builder(interval)
                .setMinUpdateIntervalMillis(fastestInterval)
                .setQuality(priority)
                .build();
    }

    String provider() {
        return priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }
}
