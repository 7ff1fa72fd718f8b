/*
 * Loads the geofencing thresholds and intervals from shared preferences into public fields, using
 * fixed defaults for keys never written, and writes every field back on save. A caller loads an
 * instance, reads or changes fields, then calls save. Values are read once, at construction, so an
 * instance does not see later saves made through another instance.
 */
package com.nortafen.geofencing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The geofencing settings (distances in meters, times in seconds), kept in the shared preferences
 * Constants.SHARED_PREFS. The defaults are the server's defaults.
 */
public class Config
{
	public int highAccurThresh;
	public int highAccurSleepSeconds;
	public int sleepSeconds;
	public int stoppedDistThresh;
	public int topOppRange;
	public int desiredAccuracy;
	public int desiredAccuracyTimeout;
	public int maxHighAccuracyPingCount;

	private final SharedPreferences prefs;

	private Config(SharedPreferences prefs)
	{
		this.prefs = prefs;
		// Feet defaults pass through Util.convertFeetToMeters, and the int cast drops the
		// fraction, so the 650-foot default is stored as whole meters.
		highAccurThresh = prefs.getInt("highAccurThresh", (int) Util.convertFeetToMeters(650));
		highAccurSleepSeconds = prefs.getInt("highAccurSleepSeconds", 300);
		sleepSeconds = prefs.getInt("sleepSeconds", 300);
		stoppedDistThresh = prefs.getInt("stoppedDistThresh", (int) Util.convertFeetToMeters(300));
		topOppRange = prefs.getInt("topOppRange", (int) Util.convertFeetToMeters(300));
		desiredAccuracy = prefs.getInt("desiredAccuracy", (int) Util.convertFeetToMeters(100));
		desiredAccuracyTimeout = prefs.getInt("desiredAccuracyTimeout", 10);
		maxHighAccuracyPingCount = prefs.getInt("maxHighAccuracyPingCount", 15);
	}

	public static Config load(Context context)
	{
		return new Config(context.getApplicationContext().getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE));
	}

	public void save()
	{
		// commit writes all eight keys in one edit and returns only after the storage has been
		// written.
		prefs.edit()
				.putInt("highAccurThresh", highAccurThresh)
				.putInt("highAccurSleepSeconds", highAccurSleepSeconds)
				.putInt("sleepSeconds", sleepSeconds)
				.putInt("stoppedDistThresh", stoppedDistThresh)
				.putInt("topOppRange", topOppRange)
				.putInt("desiredAccuracy", desiredAccuracy)
				.putInt("desiredAccuracyTimeout", desiredAccuracyTimeout)
				.putInt("maxHighAccuracyPingCount", maxHighAccuracyPingCount)
				.commit();
	}
}
