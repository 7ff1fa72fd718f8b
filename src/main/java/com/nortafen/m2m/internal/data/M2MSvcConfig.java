/*
 * Holds the SDK settings as one shared object. instance() builds it once from a SharedPreferences
 * file, setters change only the in-memory copy, and commit() writes every field back in one
 * synchronous editor commit. Getters and setters lock on the object, so each call sees a whole
 * value; the proximity uuid list instead locks itself and is stored as a JSON array string.
 * onInitSuccess persists what the init answer set, while onInitFailed writes nothing and calls
 * State.resetInitInterval.
 */
package com.nortafen.m2m.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.geofencing.locations.IMLocationNotifier;
import com.nortafen.m2m.M2MConfig;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The service configuration: set by the publisher and by the server's init answer, kept in
 * SharedPreferences by commit().
 */
public class M2MSvcConfig implements M2MConfig {

	private static final String TAG = "inmarket." + M2MSvcConfig.class.getSimpleName();
	/**
	 * The preference file is named after the class's full name, so moving or renaming the class
	 * makes the next load start from defaults.
	 */
	private static final String PREFS = M2MSvcConfig.class.getCanonicalName();
	/**
	 * Written only inside instance(), under the class lock.
	 */
	private static M2MSvcConfig instance;

	private String publisherId;
	private String publisherUserId;
	private int notificationDrawableId;
	private boolean optInForPush;
	private boolean optInForGeofencing;
	private boolean demoModeOn;
	private boolean foreground;
	private boolean background;
	private int inStoreRangingTime;
	private int sessionTime;
	private int decisionInterval;
	private int iBeaconCooldown;
	private int feralBeaconCooldown;
	private int monitorSessionTime;
	private int monitorSleepInterval;
	private int monitorExpireSeconds;
	private int initInterval;
	private String geofencingLoggedReactions;
	private int geofenceLocRefreshRetries;
	private String instanceId;
	private String instanceIdSignature;
	/**
	 * Handed out live by getProximityUuids without the object lock, so the list does its own
	 * locking on each add and get.
	 */
	private List<String> proximityUuids = Collections.synchronizedList(new ArrayList<String>());
	private String notificationSecret;
	private long server_time_offset;

	/**
	 * Loaded from the stored preferences on the first call; later calls return the same object.
	 */
	public static synchronized M2MSvcConfig instance(Context context) {
		// The context of the first caller does the loading; the contexts of later callers are
		// ignored.
		if (instance == null) {
			instance = new M2MSvcConfig();
			// Loading under the class lock means no other caller can see a half-filled object.
			instance.load(context.getApplicationContext());
		}
		return instance;
	}

	private void load(Context context) {
		SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		publisherId = p.getString("publisherId", null);
		publisherUserId = p.getString("publisherUserId", null);
		// These defaults apply when a key was never committed: the star icon, opted in to push and
		// geofencing, monitoring in both foreground and background.
		notificationDrawableId = p.getInt("notificationDrawableId", android.R.drawable.star_on);
		optInForPush = p.getBoolean("optInForPush", true);
		optInForGeofencing = p.getBoolean("optInForGeofencing", true);
		demoModeOn = p.getBoolean("demoModeOn", false);
		foreground = p.getBoolean("foreground", true);
		background = p.getBoolean("background", true);
		inStoreRangingTime = p.getInt("inStoreRangingTime", 5);
		sessionTime = p.getInt("sessionTime", 15);
		decisionInterval = p.getInt("decisionInterval", 5);
		iBeaconCooldown = p.getInt("iBeaconCooldown", 60);
		feralBeaconCooldown = p.getInt("feralBeaconCooldown", 120);
		monitorSessionTime = p.getInt("monitorSessionTime", 10);
		monitorSleepInterval = p.getInt("monitorSleepInterval", 60);
		monitorExpireSeconds = p.getInt("monitorExpireSeconds", 30);
		// Read in seconds by its getter, so the default of 600 is ten minutes between inits.
		initInterval = p.getInt("initInterval", 600);
		// The empty default gives no reactions: "".split(",") yields one empty name, which matches
		// no Reaction.
		geofencingLoggedReactions = p.getString("geofencingLoggedReactions", "");
		geofenceLocRefreshRetries = p.getInt("geofenceLocRefreshRetries", 3);
		instanceId = p.getString("instanceId", null);
		instanceIdSignature = p.getString("instanceIdSignature", null);
		server_time_offset = p.getLong("server_time_offset", 0);
		try {
			// Default "[]" leaves the list empty on a first run.
			JSONArray uuids = new JSONArray(p.getString("proximityUuids", "[]"));
			for (int i = 0; i < uuids.length(); i++) {
				proximityUuids.add(uuids.getString(i));
			}
		} catch (JSONException e) {
			// The uuids added before the failure stay, and the fields above are already loaded.
			Log.e(TAG, "Stored proximity uuids are unreadable", e);
		}
		// Made once per install and kept.
		notificationSecret = p.getString("notificationSecret", null);
		// The secret has no setter and commit() never writes it, so this branch is its only
		// writer; its own commit keeps it even if commit() is never called.
		if (notificationSecret == null) {
			notificationSecret = UUID.randomUUID().toString();
			p.edit().putString("notificationSecret", notificationSecret).commit();
		}
	}

	/**
	 * Holds the object lock, so the write is one consistent snapshot against concurrent setters.
	 * Each key must match the one load() reads, or the value comes back as its default.
	 */
	public synchronized void commit(Context context) {
		context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("publisherId", publisherId)
				.putString("publisherUserId", publisherUserId)
				.putInt("notificationDrawableId", notificationDrawableId)
				.putBoolean("optInForPush", optInForPush)
				.putBoolean("optInForGeofencing", optInForGeofencing)
				.putBoolean("demoModeOn", demoModeOn)
				.putBoolean("foreground", foreground)
				.putBoolean("background", background)
				.putInt("inStoreRangingTime", inStoreRangingTime)
				.putInt("sessionTime", sessionTime)
				.putInt("decisionInterval", decisionInterval)
				.putInt("iBeaconCooldown", iBeaconCooldown)
				.putInt("feralBeaconCooldown", feralBeaconCooldown)
				.putInt("monitorSessionTime", monitorSessionTime)
				.putInt("monitorSleepInterval", monitorSleepInterval)
				.putInt("monitorExpireSeconds", monitorExpireSeconds)
				.putInt("initInterval", initInterval)
				.putString("geofencingLoggedReactions", geofencingLoggedReactions)
				.putInt("geofenceLocRefreshRetries", geofenceLocRefreshRetries)
				.putString("instanceId", instanceId)
				.putString("instanceIdSignature", instanceIdSignature)
				.putLong("server_time_offset", server_time_offset)
				.putString("proximityUuids", new JSONArray(proximityUuids).toString())
				.commit();
	}

	public void onInitSuccess(Context context) {
		commit(context);
	}

	/**
	 * Lets the next start retry the init at once.
	 */
	public void onInitFailed(Context context) {
		// Nothing is committed here, so setters already applied stay in memory only until a later
		// commit.
		State.resetInitInterval(context);
	}

	public synchronized String getPublisherId() { return publisherId; }
	public synchronized void setPublisherId(String publisherId) { this.publisherId = publisherId; }

	public synchronized String getPublisherUserId() { return publisherUserId; }
	public synchronized void setPublisherUserId(String publisherUserId) { this.publisherUserId = publisherUserId; }

	public synchronized int getNotificationDrawableId() { return notificationDrawableId; }
	/**
	 * UiUtil.showNotification reads this as the small icon of each notification.
	 */
	public synchronized void setNotificationDrawableId(int notificationDrawableId) { this.notificationDrawableId = notificationDrawableId; }

	/**
	 * LocalPushActionHandler shows nothing while this is false.
	 */
	public synchronized boolean isOptedInForPush() { return optInForPush; }
	public synchronized void setOptInForPush(boolean optInForPush) { this.optInForPush = optInForPush; }

	public synchronized boolean isOptedInForGeofencing() { return optInForGeofencing; }
	public synchronized void setOptInForGeofencing(boolean optInForGeofencing) { this.optInForGeofencing = optInForGeofencing; }

	public synchronized boolean isDemoModeOn() { return demoModeOn; }
	public synchronized void setDemoModeOn(boolean demoModeOn) { this.demoModeOn = demoModeOn; }

	/** Whether beacons are monitored while the app is in the foreground. */
	public synchronized boolean monitorInForeground() { return foreground; }
	/**
	 * Stored under the key "foreground" and read back by monitorInForeground().
	 */
	public synchronized void setForeground(boolean foreground) { this.foreground = foreground; }

	/** Whether beacons are monitored while the app is in the background. */
	public synchronized boolean monitorInBackground() { return background; }
	/**
	 * Stored under the key "background" and read back by monitorInBackground().
	 */
	public synchronized void setBackground(boolean background) { this.background = background; }

	/**
	 * This class has no getters for these settings; commit() stores them and load() reads them
	 * back.
	 */
	public synchronized void setInStoreRangingTime(int inStoreRangingTime) { this.inStoreRangingTime = inStoreRangingTime; }

	public synchronized void setSessionTime(int sessionTime) { this.sessionTime = sessionTime; }

	public synchronized void setDecisionInterval(int decisionInterval) { this.decisionInterval = decisionInterval; }

	public synchronized void setIBeaconCooldown(int iBeaconCooldown) { this.iBeaconCooldown = iBeaconCooldown; }

	public synchronized void setFeralBeaconCooldown(int feralBeaconCooldown) { this.feralBeaconCooldown = feralBeaconCooldown; }

	public synchronized void setMonitorSessionTime(int monitorSessionTime) { this.monitorSessionTime = monitorSessionTime; }

	public synchronized void setMonitorSleepInterval(int monitorSleepInterval) { this.monitorSleepInterval = monitorSleepInterval; }

	public synchronized int getMonitorExpireSeconds() { return monitorExpireSeconds; }
	public synchronized void setMonitorExpireSeconds(int monitorExpireSeconds) { this.monitorExpireSeconds = monitorExpireSeconds; }

	/** Seconds between two inits. */
	public synchronized int getInitInterval() { return initInterval; }
	public synchronized void setInitInterval(int initInterval) { this.initInterval = initInterval; }

	public synchronized void setGeofencingLoggedReactions(String reactions) { this.geofencingLoggedReactions = reactions; }

	/**
	 * The reactions named, comma-separated, in the config; unknown names are skipped.
	 */
	public synchronized List<IMLocationNotifier.Reaction> getGeofencingLoggedReactions() {
		List<IMLocationNotifier.Reaction> ret = new ArrayList<IMLocationNotifier.Reaction>();
		// Each comma-separated name is trimmed and compared with every Reaction name ignoring
		// case, so " foo" matches a constant named FOO; a name given twice is added twice.
		for (String name : geofencingLoggedReactions.split(",")) {
			for (IMLocationNotifier.Reaction r : IMLocationNotifier.Reaction.values()) {
				if (r.name().equalsIgnoreCase(name.trim())) {
					ret.add(r);
				}
			}
		}
		return ret;
	}

	public synchronized int getGeofenceLocRefreshRetries() { return geofenceLocRefreshRetries; }
	public synchronized void setGeofenceLocRefreshRetries(int retries) { this.geofenceLocRefreshRetries = retries; }

	public synchronized String getInstanceId() { return instanceId; }
	public synchronized void setInstanceId(String instanceId) { this.instanceId = instanceId; }

	public synchronized String getInstanceIdSignature() { return instanceIdSignature; }
	public synchronized void setInstanceIdSignature(String signature) { this.instanceIdSignature = signature; }

	/** The live list: changes to it are kept by the next commit. */
	public List<String> getProximityUuids() { return proximityUuids; }

	/**
	 * Fixed once per install by load(); no setter exists.
	 */
	public synchronized String getNotificationSecret() { return notificationSecret; }

	/** Seconds to add to the device clock to get the server's. */
	public synchronized long getServer_time_offset() { return server_time_offset; }
	/**
	 * NetworkTask sets this from each answer's Date header; it reaches storage only with the next
	 * commit.
	 */
	public synchronized void setServer_time_offset(long offset) { this.server_time_offset = offset; }
}
