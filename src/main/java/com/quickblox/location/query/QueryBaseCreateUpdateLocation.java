/*
 * Shared create/update query that reads the response as a QBLocationWrap. It fills the request
 * with the latitude, longitude and status taken from the held location.
 */
package com.quickblox.location.query;

import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.Consts;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.model.QBLocationWrap;

import java.util.Map;

public class QueryBaseCreateUpdateLocation extends QueryBaseLocation<QBLocation> {

    public QueryBaseCreateUpdateLocation(QBLocation location) {
        super(location);

        getParser().setDeserializer(QBLocationWrap.class);
    }

    @Override
    protected void setParams(RestRequest request) {
        // Values go into the request's own parameter map, so an override that calls
        // super.setParams can add more keys to the same map afterwards.
        Map<String, Object> requestParams = request.getParameters();

        putValue(requestParams, Consts.LATITUDE, location.getLatitude());
        putValue(requestParams, Consts.LONGITUDE, location.getLongitude());
        putValue(requestParams, Consts.STATUS, location.getStatus());
    }

}
