/*
 * Replaces the platform Geocoder under Robolectric with answers the tests set. Reverse lookups get
 * the list in here whatever the coordinates, and name lookups get the address stored under that
 * exact name in places.
 */
package co.syraria.Tung;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// The device's geocoder under Robolectric: answers the place of the device's position and named places
@Implements(Geocoder.class)
public class GeocoderAnswers {

    /**
     * Static and shared by every Geocoder instance; tests fill these before the app geocodes.
     */
    public static List<Address> here = new ArrayList<>();
    public static Map<String, Address> places = new HashMap<>();

    public static Address address(String locality, String country, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setLocality(locality);
        address.setCountryName(country);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /**
     * Ignores the coordinates and maxResults and returns the same list object each time.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return here;
    }

    /**
     * Returns at most one address; an unknown or empty name yields an empty list, never null.
     */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        if (places.containsKey(locationName)) {
            found.add(places.get(locationName));
        }
        return found;
    }
}
