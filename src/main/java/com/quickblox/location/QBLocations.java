/*
 * Static entry point for location requests: each method builds a query object and returns it typed
 * as a Performer of the expected result. Create, get, update and delete calls wrap a QBLocation,
 * and the id-based overloads first build a QBLocation that carries only that id. Listing takes a
 * request builder, and one overload attaches a Bundle to the list query before returning it.
 */
package com.quickblox.location;

import android.os.Bundle;

import com.quickblox.auth.session.BaseService;
import com.quickblox.core.server.Performer;
import com.quickblox.location.model.QBEnvironment;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.query.QueryCreateLocation;
import com.quickblox.location.query.QueryCreateLocationWithNotfy;
import com.quickblox.location.query.QueryDeleteLocation;
import com.quickblox.location.query.QueryDeleteObsoleteLocation;
import com.quickblox.location.query.QueryGetLocation;
import com.quickblox.location.query.QueryGetLocations;
import com.quickblox.location.query.QueryUpdateLocation;
import com.quickblox.location.request.QBLocationRequestBuilder;

import java.util.ArrayList;

public class QBLocations extends BaseService {
	public static Performer<QBLocation> createLocation(QBLocation location) {
		return new QueryCreateLocation(location);
	}

	/**
	 * Adds push notification settings to the create request; QueryCreateLocationWithNotfy explains
	 * how the message, environment and radius are encoded.
	 */
	public static Performer<QBLocation> createLocation(QBLocation location, String pushMessage, QBEnvironment environment, float radius) {
		return new QueryCreateLocationWithNotfy(location, pushMessage, environment, radius);
	}

	public static Performer<ArrayList<QBLocation>> getLocations(QBLocationRequestBuilder locationRequestBuilder) {
		return new QueryGetLocations(locationRequestBuilder);
	}

    public static Performer<ArrayList<QBLocation>> getLocations(QBLocationRequestBuilder locationRequestBuilder, Bundle extras) {
        QueryGetLocations query = new QueryGetLocations(locationRequestBuilder);
        // The Bundle is set on the same query object that is returned, so the returned query
        // carries it.
        query.setBundle(extras);
        return query;
    }

	public static Performer<QBLocation> getLocation(QBLocation location) {
		return new QueryGetLocation(location);
	}

	public static Performer<QBLocation> getLocation(int id) {
		// Uses the int constructor, while deleteLocation(int) uses the no-arg constructor plus
		// setId. Both work because these queries read only the id, to build their URL.
		QBLocation location = new QBLocation(id);
		return new QueryGetLocation(location);
	}

	public static Performer<QBLocation> updateLocation(QBLocation location) {
		return new QueryUpdateLocation(location);
	}

	public static Performer<Void> deleteLocation(int id) {
		QBLocation location = new QBLocation();
		location.setId(id);
		return deleteLocation(location);
	}

	public static Performer<Void> deleteLocation(QBLocation location) {
		return new QueryDeleteLocation(location);
	}

	public static Performer<Void> deleteObsoleteLocations(int days) {
		// Days is passed to the query unchanged, with no range check at this level.
		return new QueryDeleteObsoleteLocation(days);
	}
}
