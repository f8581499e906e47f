/*
 * Stand-in for GeoFire's GeoQuery: listens to the points under a reference and tells its listeners which
 * lie within radius km of the center by great-circle (haversine, earth radius 6371 km) distance: keys
 * entering, leaving or moving, and onGeoQueryReady after the first reading and after each setRadius.
 * All callbacks run on the main looper.
 */
package com.firebase.geofire;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks which points under a database reference lie within radius km of the center. The first
 * listener added starts one value listener on the whole reference, and each change rereads every
 * point and diffs it against the inside map, telling listeners of exits, entries and moves. A
 * listener added after the first reading is posted the current keys and then onGeoQueryReady.
 * Unlike GeoFire, which queries only the geohash ranges covering the circle, this stub listens to
 * every child and ignores the stored "g" geohash, reading only l/0 and l/1.
 */
public class GeoQuery {

    private static final double EARTH_RADIUS_KM = 6371;

    private final DatabaseReference ref;
    private final GeoLocation center;
    private double radius;
    private final List<GeoQueryEventListener> listeners = new ArrayList<>();
    private final Map<String, GeoLocation> inside = new LinkedHashMap<>();
    private Map<String, GeoLocation> points;
    private ValueEventListener valueListener;

    GeoQuery(DatabaseReference ref, GeoLocation center, double radius) {
        this.ref = ref;
        this.center = center;
        this.radius = radius;
    }

    public void addGeoQueryEventListener(final GeoQueryEventListener listener) {
        listeners.add(listener);
        if (valueListener == null) {
            valueListener = ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    boolean first = points == null;
                    points = read(snapshot);
                    evaluate(first);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    for (GeoQueryEventListener target : new ArrayList<>(listeners)) {
                        target.onGeoQueryError(error);
                    }
                }
            });
        } else if (points != null) {
            final Map<String, GeoLocation> current = new LinkedHashMap<>(inside);
            post(new Runnable() {
                @Override
                public void run() {
                    for (Map.Entry<String, GeoLocation> entry : current.entrySet()) {
                        listener.onKeyEntered(entry.getKey(), entry.getValue());
                    }
                    listener.onGeoQueryReady();
                }
            });
        }
    }

    /** Changes the radius and re-evaluates the query (then onGeoQueryReady). */
    public void setRadius(double newRadius) {
        radius = newRadius;
        if (points != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (points != null) {
                        evaluate(true);
                    }
                }
            });
        }
    }

    public void removeAllListeners() {
        listeners.clear();
        if (valueListener != null) {
            ref.removeEventListener(valueListener);
            valueListener = null;
        }
        points = null;
        inside.clear();
    }

    private static Map<String, GeoLocation> read(DataSnapshot snapshot) {
        Map<String, GeoLocation> result = new LinkedHashMap<>();
        for (DataSnapshot child : snapshot.getChildren()) {
            Object latitude = child.child("l/0").getValue();
            Object longitude = child.child("l/1").getValue();
            if (latitude instanceof Number && longitude instanceof Number) {
                result.put(child.getKey(), new GeoLocation(((Number) latitude).doubleValue(), ((Number) longitude).doubleValue()));
            }
        }
        return result;
    }

    private void evaluate(boolean ready) {
        List<String> exited = new ArrayList<>();
        Map<String, GeoLocation> entered = new LinkedHashMap<>();
        Map<String, GeoLocation> moved = new LinkedHashMap<>();
        for (String key : new ArrayList<>(inside.keySet())) {
            GeoLocation location = points.get(key);
            if (location == null || distanceKm(center, location) > radius) {
                inside.remove(key);
                exited.add(key);
            }
        }
        for (Map.Entry<String, GeoLocation> entry : points.entrySet()) {
            GeoLocation location = entry.getValue();
            if (distanceKm(center, location) <= radius) {
                GeoLocation before = inside.put(entry.getKey(), location);
                if (before == null) {
                    entered.put(entry.getKey(), location);
                } else if (before.latitude != location.latitude || before.longitude != location.longitude) {
                    moved.put(entry.getKey(), location);
                }
            }
        }
        for (GeoQueryEventListener listener : new ArrayList<>(listeners)) {
            for (String key : exited) {
                if (listeners.contains(listener)) {
                    listener.onKeyExited(key);
                }
            }
            for (Map.Entry<String, GeoLocation> entry : entered.entrySet()) {
                if (listeners.contains(listener)) {
                    listener.onKeyEntered(entry.getKey(), entry.getValue());
                }
            }
            for (Map.Entry<String, GeoLocation> entry : moved.entrySet()) {
                if (listeners.contains(listener)) {
                    listener.onKeyMoved(entry.getKey(), entry.getValue());
                }
            }
            if (ready && listeners.contains(listener)) {
                listener.onGeoQueryReady();
            }
        }
    }

    private static double distanceKm(GeoLocation a, GeoLocation b) {
        double latitudeDelta = Math.toRadians(b.latitude - a.latitude);
        double longitudeDelta = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(latitudeDelta / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude))
                * Math.pow(Math.sin(longitudeDelta / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
