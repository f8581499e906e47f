package com.quickblox.location.query;

import com.quickblox.core.query.JsonQuery;
import com.quickblox.location.Consts;
import com.quickblox.location.model.QBLocation;

// Base of the location queries: holds the location and builds URLs under Consts.LOCATION_ENDPOINT.
public class QueryBaseLocation<T> extends JsonQuery<T> {

    protected QBLocation location;

    public QueryBaseLocation(QBLocation location) {
        this.location = location;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl(Consts.LOCATION_ENDPOINT);
    }
}
