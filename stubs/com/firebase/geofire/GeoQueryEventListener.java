/*
 * Stand-in for GeoFire's GeoQueryEventListener: told on the main looper of points entering, leaving or
 * moving within a query's circle, and when a (re)evaluation of the query is done.
 */
package com.firebase.geofire;

import com.google.firebase.database.DatabaseError;

public interface GeoQueryEventListener {

    void onKeyEntered(String key, GeoLocation location);

    void onKeyExited(String key);

    void onKeyMoved(String key, GeoLocation location);

    void onGeoQueryReady();

    void onGeoQueryError(DatabaseError error);
}
