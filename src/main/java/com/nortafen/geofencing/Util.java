package com.nortafen.geofencing;

/**
 * Misc helpers of the geofencing service
 */
public class Util
{
	/**
	 * Logs at debug level when Constants.DO_LOGGING is set.
	 */
	public static void Log(String tag, String msg)
	{
		if (Constants.DO_LOGGING)
			android.util.Log.d(tag, msg);
	}

	public static double convertFeetToMeters(double feet)
	{
		return feet * Constants.METERS_PER_FOOT;
	}

	public static double convertMetersToFeet(double meters)
	{
		return meters / Constants.METERS_PER_FOOT;
	}
}
