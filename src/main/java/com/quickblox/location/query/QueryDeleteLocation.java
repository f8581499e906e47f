/*
 * Delete query for a single location: the URL ends in the location's id, the HTTP method is
 * DELETE, and the result type is Void.
 */
package com.quickblox.location.query;

import com.quickblox.core.RestMethod;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.Consts;
import com.quickblox.location.model.QBLocation;

public class QueryDeleteLocation extends QueryBaseLocation<Void> {

    public QueryDeleteLocation(QBLocation location) {
        super(location);
    }

    @Override
    public String getUrl() {
        // Only the id of the held location is read, which is why QBLocations can delete from an id
        // alone.
        return buildQueryUrl(Consts.LOCATION_ENDPOINT, location.getId());
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.DELETE);
    }

}
