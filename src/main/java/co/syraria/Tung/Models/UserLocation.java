/*
 * Holds a place name with its latitude and longitude in degrees. Values are set only by the full
 * constructor; the empty one leaves the name null and both coordinates 0.
 */
package co.syraria.Tung.Models;

// A saved search place of the passport menu.
public class UserLocation {
    private String name;
    private double latitude;
    private double longitude;

    public UserLocation() {
    }

    public UserLocation(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
