/*
 * Stand-in for GeoFire's GeoFire: points stored under a Realtime Database reference as GeoFire stores
 * them, ref/<key> = {"g": <10-character geohash>, "l": [latitude, longitude]}, and circle queries on them.
 */
package com.firebase.geofire;

import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GeoFire {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private final DatabaseReference ref;

    public GeoFire(DatabaseReference ref) {
        this.ref = ref;
    }

    public void setLocation(String key, GeoLocation location) {
        Map<String, Object> value = new HashMap<>();
        value.put("g", geohash(location, 10));
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        ref.child(key).setValue(value);
    }

    /** A query for the points within radius km (great-circle distance) of the center. */
    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(ref, center, radius);
    }

    /** The geohash: longitude and latitude halvings interleaved (longitude first), 5 bits a character. */
    static String geohash(GeoLocation location, int length) {
        double[] latitudeRange = {-90, 90};
        double[] longitudeRange = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean longitudeBit = true;
        int bits = 0;
        int character = 0;
        while (hash.length() < length) {
            double[] range = longitudeBit ? longitudeRange : latitudeRange;
            double value = longitudeBit ? location.longitude : location.latitude;
            double middle = (range[0] + range[1]) / 2;
            character <<= 1;
            if (value >= middle) {
                character |= 1;
                range[0] = middle;
            } else {
                range[1] = middle;
            }
            longitudeBit = !longitudeBit;
            if (++bits == 5) {
                hash.append(BASE32.charAt(character));
                bits = 0;
                character = 0;
            }
        }
        return hash.toString();
    }
}
