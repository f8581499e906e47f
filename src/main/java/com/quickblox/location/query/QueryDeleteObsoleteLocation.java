/*
 * Deletes by age, not by record: it holds no location, passing null to the base, and its only
 * parameter is the day count, sent under Consts.DAYS on the inherited base URL.
 */
package com.quickblox.location.query;

import com.quickblox.core.RestMethod;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.Consts;

// DELETE geodata.json?days=N: removes the locations older than N days.
public class QueryDeleteObsoleteLocation extends QueryBaseLocation<Void> {

    private final int days;

    public QueryDeleteObsoleteLocation(int days) {
        super(null);
        this.days = days;
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.DELETE);
    }

    @Override
    protected void setParams(RestRequest request) {
        request.getParameters().put(Consts.DAYS, days);
    }
}
