/*
 * Picks POST as the method for the held location; the URL and the rest of the request are
 * inherited, not set here.
 */
package com.quickblox.location.query;

import com.quickblox.core.RestMethod;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.model.QBLocation;

// POST geodata.json
public class QueryCreateLocation extends QueryBaseCreateUpdateLocation {

    public QueryCreateLocation(QBLocation location) {
        super(location);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }
}
