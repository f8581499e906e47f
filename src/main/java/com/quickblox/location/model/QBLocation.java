/*
 * A Gson-mapped location record with an id, coordinates, a status and two server timestamps, each
 * field bound by its SerializedName key. Every field is a boxed type, so a key absent from the
 * JSON stays null. The two timestamps have no accessors: they are filled only by deserialization
 * and appear only in toString.
 */
package com.quickblox.location.model;

import com.google.gson.annotations.SerializedName;

// One geodata record: the server's "geo_datum" object (see QBLocationWrap).
public class QBLocation {

    @SerializedName("id")
    private Integer id;

    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("longitude")
    private Double longitude;

    @SerializedName("status")
    private String status;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    /**
     * Leaves every field null; Gson can build the object through this constructor before filling
     * it.
     */
    public QBLocation() {
    }

    /**
     * Sets only the id; the int is autoboxed into the Integer field and every other field stays
     * null.
     */
    public QBLocation(int id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "QBLocation{id=" + id + ", latitude=" + latitude + ", longitude=" + longitude
                + ", status=" + status + ", created_at=" + createdAt + ", updated_at=" + updatedAt + "}";
    }
}
