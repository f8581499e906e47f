/*
 * Stand-in for Google Play services' FusedLocationProviderApi: hands location requests on to the platform's
 * android.location.LocationManager (GPS provider for high accuracy, else network; updates on the main thread),
 * so the position is the platform's own. Like Play services it refuses (SecurityException) a client
 * without a location permission. A last known location is delivered at once (posted on the main looper).
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Serves location requests from the platform LocationManager's GPS or network provider, keeping
 * one platform listener per listener and posting the last known fix while that listener stays
 * registered.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Unlike Play services, whose requestLocationUpdates returns a PendingResult, this stub
     * returns nothing and draws on one platform provider rather than the fused one.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        final LocationManager manager = locationManager(client);
        Context context = client.getContext();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission"
                    + " to perform any location operations.");
        }
        removeLocationUpdates(client, listener);

        final android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        manager.requestLocationUpdates(request.provider(), request.toPlatformRequest(),
                context.getMainExecutor(), platformListener);
        registered.put(listener, platformListener);

        final Location last = manager.getLastKnownLocation(request.provider());
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (registered.get(listener) == platformListener) {
                        listener.onLocationChanged(last);
                    }
                }
            });
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = registered.remove(listener);
        if (platformListener != null) {
            locationManager(client).removeUpdates(platformListener);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with LocationServices.API");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
