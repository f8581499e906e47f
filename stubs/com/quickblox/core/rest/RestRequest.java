// Stand-in for QuickBlox core's RestRequest: the method and parameters that a query fills before it is sent.
package com.quickblox.core.rest;

import com.quickblox.core.RestMethod;

import java.util.LinkedHashMap;
import java.util.Map;

public class RestRequest {

    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
    private RestMethod method = RestMethod.GET;

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public RestMethod getMethod() {
        return method;
    }

    public void setMethod(RestMethod method) {
        this.method = method;
    }
}
