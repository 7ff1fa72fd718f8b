package com.nortafen.geofencing;

/**
 * Misc constants used throughout the service implementation
 * 
 */
public class Constants
{
	/**
	 * Name of the shared preferences used by the service.
	 */
	public static final String SHARED_PREFS = "inmarket.geofencing";
	
	// Extras used in inter-component messaging
	public static final String RESULT_EXTRA = "result";
	public static final String LOCATIONS_REQUEST_EXTRA = "locations";
	public static final String LOCATION_NOTIFY_EXTRA = "location";
	
	// Actions used in inter-component messaging
	public static final String LOCATIONS_REQUEST_ACTION = "LOCATIONS_REQUEST_ACTION_NEW";
	public static final String LOCATIONS_PURGE_ACTION = "LOCATIONS_PURGE_ACTION";
	public static final String LOCATION_NOTIFY_ACTION = "LOCATION_NOTIFY_ACTION_NEW";
	
	// Location cache file name
	public static final String LOCATION_CACHE = "location_cache.ser";
	
	// Location shared preference first round
	public static final String LOCATION_FIRST_ROUND = "LOCATION_FIRST_ROUND";
	
	/**
	 * A simple enum to denote the result of requests made to the service
	 */
	public enum Result
	{
		// Success and error results used by most requests
		SUCCESS, ERROR
	}

	/**
	 * Do logging when true, do none if false
	 */
	public static final boolean DO_LOGGING = true;
	
	/**
	 * The number of meters in a foot
	 */
	public static final double METERS_PER_FOOT = 0.3048;
}
