/*
 * Paged location response whose items arrive as wrapper objects; getEntity unwraps each one into a
 * plain list of QBLocation.
 */
package com.quickblox.location.model;

import com.google.gson.annotations.SerializedName;
import com.quickblox.core.model.QBEntityPaged;

import java.util.ArrayList;

public class QBLocationPaged extends QBEntityPaged<QBLocation> {

    @SerializedName("items")
    private ArrayList<QBLocationWrap> items;

    public ArrayList<QBLocationWrap> getItems() {
        return items;
    }

    public void setItems(ArrayList<QBLocationWrap> locations) {
        this.items = locations;
    }

    @Override
    public ArrayList<QBLocation> getEntity() {
        ArrayList<QBLocation> locations = new ArrayList<QBLocation>();

        // Items must be non-null here. An empty list gives an empty result, and each wrapper maps
        // to one location, kept in the same order.
        for (QBLocationWrap locationWrap : items) {
            locations.add(locationWrap.getEntity());
        }

        return locations;
    }

}
