/*
 * Updates a stored location with PUT. getUrl puts the held location's id after the endpoint, so
 * the location must not be null and must carry the id of the record to change.
 */
package com.quickblox.location.query;

import com.quickblox.core.RestMethod;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.Consts;
import com.quickblox.location.model.QBLocation;

// PUT geodata/<id>.json
public class QueryUpdateLocation extends QueryBaseCreateUpdateLocation {

    public QueryUpdateLocation(QBLocation location) {
        super(location);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.PUT);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl(Consts.LOCATION_ENDPOINT, location.getId());
    }
}
