/*
 * Fetches one location by id with a GET on the geodata endpoint and reads the reply as a
 * QBLocationWrap.
 */
package com.quickblox.location.query;

import com.quickblox.core.RestMethod;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.Consts;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.model.QBLocationWrap;

public class QueryGetLocation extends QueryBaseLocation<QBLocation> {

    public QueryGetLocation(QBLocation location) {
        super(location);

        // Set in the constructor, so the parser is configured before the query is used.
        getParser().setDeserializer(QBLocationWrap.class);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    public String getUrl() {
        // Only the id is read from the held location, so an instance built from an id is enough.
        return buildQueryUrl(Consts.LOCATION_ENDPOINT, location.getId());
    }

}
