/*
 * String keys used by the location queries: path segments for the geodata endpoint, request
 * parameter names, and the days filter name.
 */
package com.quickblox.location;

public class Consts {

	// Location
	public static final String LOCATION_ENDPOINT = "geodata";
	public static final String LOCATION_FIND = "find";

	// GeoData
	public static final String GEO_DATA = "geo_data";
	/**
	 * Each GEO_DATA key puts its field in brackets after the prefix, so LATITUDE becomes
	 * geo_data[latitude], the name used in the request parameter map.
	 */
	public static final String GEO_DATA_ENVIROMENT = GEO_DATA + "[push_environment]";
	public static final String GEO_DATA_MESSAGE = GEO_DATA + "[push_message]";
	public static final String LATITUDE = GEO_DATA + "[latitude]";
	public static final String LONGITUDE = GEO_DATA + "[longitude]";
	public static final String STATUS = GEO_DATA + "[status]";
	public static final String RADIUS = GEO_DATA + "[radius]";

	// Geodata filters
	public static final String DAYS = "days";
}
