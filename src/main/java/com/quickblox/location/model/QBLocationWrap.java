package com.quickblox.location.model;

import com.google.gson.annotations.SerializedName;

// The server's wrapper of one location: {"geo_datum": {...}}.
public class QBLocationWrap {

    @SerializedName("geo_datum")
    private QBLocation location;

    public QBLocation getEntity() {
        return location;
    }
}
