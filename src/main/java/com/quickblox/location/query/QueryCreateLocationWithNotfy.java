/*
 * Create-location query that also attaches a push notification. After the parent sets its
 * parameters, it adds the Base64-encoded message, the environment name and the radius to the same
 * request map.
 */
package com.quickblox.location.query;

import com.quickblox.core.helper.Base64Helper;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.Consts;
import com.quickblox.location.model.QBEnvironment;
import com.quickblox.location.model.QBLocation;

import java.util.Map;

public class QueryCreateLocationWithNotfy extends QueryCreateLocation {

    private final String pushText;
    private final QBEnvironment environment;
    private final float radius;

    public QueryCreateLocationWithNotfy(QBLocation location, String pushText, QBEnvironment environment, float radius) {
        super(location);

        this.pushText = pushText;
        this.environment = environment;
        this.radius = radius;
    }

    @Override
    protected void setParams(RestRequest request) {
        // The super call runs first, so the location fields are already in the map; the puts below
        // add to it rather than replacing it.
        super.setParams(request);

        Map<String, Object> requestParams = request.getParameters();
        requestParams.put(Consts.GEO_DATA_MESSAGE, Base64Helper.encode(pushText));
        // Environment must be non-null, because toString is called on it directly.
        requestParams.put(Consts.GEO_DATA_ENVIROMENT, environment.toString());
        requestParams.put(Consts.RADIUS, radius);
    }

}
