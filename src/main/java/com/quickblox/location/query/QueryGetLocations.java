/*
 * Fetches one page of locations. The constructor switches the parser to read a QBLocationPaged
 * answer, and setParams copies the builder's page settings into the request. getUrl appends the
 * find segment to the location endpoint, and putExtras copies the page's counters into the
 * caller's Bundle.
 */
package com.quickblox.location.query;

import android.os.Bundle;

import com.quickblox.core.RestMethod;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.Consts;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.model.QBLocationPaged;
import com.quickblox.location.request.QBLocationRequestBuilder;

import java.util.ArrayList;

// GET geodata/find.json with the builder's parameters; the page's numbers go into the extras Bundle
// (keys "current_page", "per_page", "total_entries") when one was given.
public class QueryGetLocations extends QueryBaseLocation<ArrayList<QBLocation>> {

    private final QBLocationRequestBuilder requestBuilder;

    public QueryGetLocations(QBLocationRequestBuilder requestBuilder) {
        super(null);
        this.requestBuilder = requestBuilder;

        // putExtras casts the answer to QBLocationPaged, so the parser must produce that type.
        getParser().setDeserializer(QBLocationPaged.class);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        // A null builder adds no parameters at all.
        if (requestBuilder != null) {
            requestBuilder.fillParams(request.getParameters());
        }
    }

    @Override
    public String getUrl() {
        return buildQueryUrl(Consts.LOCATION_ENDPOINT, Consts.LOCATION_FIND);
    }

    @Override
    protected void putExtras(Object answer, Bundle extras) {
        QBLocationPaged page = (QBLocationPaged) answer;
        extras.putInt("current_page", page.getCurrentPage());
        extras.putInt("per_page", page.getPerPage());
        extras.putInt("total_entries", page.getTotalEntries());
    }
}
