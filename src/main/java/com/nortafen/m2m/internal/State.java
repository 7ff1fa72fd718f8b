/*
 * Keeps SDK state in one lazily created instance. Notification settings, publisher values and
 * action handlers are held in memory behind synchronized accessors. The push token, BLE flags,
 * init timestamp and device UUID persist in a preferences file named after this class, and
 * keywords persist in a separate "m2m_keywords" file. The keyword and device UUID methods read the
 * stored context field, so setContext must be called before them; with no context set, loadMap
 * returns null and setM2mKeywords or setDeviceUuid throw. Storing a push token also sends a
 * device-init request with the new token.
 */
package com.nortafen.m2m.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.geofencing.locations.IMLocation;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.AdDeepLinkActionHandler;
import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.actions.PublisherLinkActionHandler;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.DeviceInitNetTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the state of the API to be maintained across bluetooth scans.
 *
 */
public class State {
	
	/**
	 * Created on the first call to singleton() and kept for the life of the process.
	 */
	private static State singleton;
	private static final String TAG = State.class.getCanonicalName();
	/**
	 * Name of the preferences file for the push token, BLE flags, init timestamp and device UUID;
	 * keywords use a different file.
	 */
	private static final String M2M_STATE_PREFS = TAG;
	
	// Used for the notification bar icon
	private int notificationDrawableId = android.R.drawable.star_on;
	
	public static final int BLE_OBTAIN_TOL = 1;
	
	public static final String DEVICEUUID_ADID = "ANDROID_ADID";
	public static final String DEVICEUUID_DSM = "ANDROID_DSM";
	
	/**
	 * Synchronized on the class, so two threads calling this at once cannot create two instances.
	 */
	public static synchronized State singleton() {
		if(singleton == null) {
			singleton = new State();
		}
		return singleton;
	}
	
	private boolean isForeground;
	private boolean adNotify=true;
	private String publisherUserId=null;
	private String publisherNotify=null;
	private String publisherNotifyTitle=null;
	private String publisherLink=null;
	
	// State related to ActionHandler objects
	private List<ActionHandler> deferredActionHandlers = new LinkedList<ActionHandler>();
	private DisplayInterstitialActionHandler interstitialActionHandler = null;
	/**
	 * Stored as given; the getter returns a copy rather than this object.
	 */
	private JSONObject actionHandlerReplacementFields = null;
	private boolean isServicerestartRequired = false;
	private HashMap<String,String> keywords=null;
	
	private State() {

	}

	public synchronized boolean isForeground() {
		return isForeground;
	}

	public synchronized void setForeground(boolean isForeground) {
		this.isForeground = isForeground;
	}

	public synchronized boolean isAdNotify() {
		return adNotify;
	}
	
	public synchronized void setAdNotify(boolean adNotify) {
		this.adNotify = adNotify;
	}
	
	public synchronized String getPublisherNotifyTitle() {
		return publisherNotifyTitle;
	}
	
	public synchronized void setPublisherNotifyTitle(String publisherNotifyTitle) {
		this.publisherNotifyTitle = publisherNotifyTitle;
	}
	
	public synchronized String getPublisherNotify() {
		return publisherNotify;
	}
	
	public synchronized void setPublisherNotify(String publisherNotify) {
		this.publisherNotify = publisherNotify;
	}

    /**
     * Reads preferences on every call rather than using a cached value. Returns an empty map when
     * nothing is stored, and null when no context is set or the stored text fails to parse. The
     * cast is sound because loadMap builds a HashMap.
     */
    public HashMap<String,String> getM2mKeywords(){
        return (HashMap<String,String>) loadMap();
    }

    public void setM2mKeywords(HashMap<String,String> keywords){
        // A null argument deletes the stored entry, so later reads return an empty map rather than
        // null.
        if(keywords==null) {
            SharedPreferences pSharedPref = context.getApplicationContext().getSharedPreferences("m2m_keywords", Context.MODE_PRIVATE);
            pSharedPref.edit().remove("keywords").commit();
        }
        else{
            saveMap(keywords);
        }
    }

    /**
     * Serializes the whole map as one JSON object string under "keywords", for example {"a":"1"}.
     * The old entry is removed and committed before the new one is written and committed
     * separately.
     */
    private void saveMap(Map<String,String> inputMap){
        SharedPreferences pSharedPref = context.getApplicationContext().getSharedPreferences("m2m_keywords",Context.MODE_PRIVATE);
        if (pSharedPref != null){
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            editor.remove("keywords").commit();
            editor.putString("keywords", jsonString);
            editor.commit();
        }
    }

    /**
     * Rebuilds the map from the stored JSON text, reading each key's value as a string.
     */
    private Map<String,String> loadMap(){
        Map<String,String> map = null;
        try {
            map = new HashMap<String, String>();
            SharedPreferences pSharedPref = context.getApplicationContext().getSharedPreferences("m2m_keywords", Context.MODE_PRIVATE);
            if (pSharedPref != null) {
                // The default is the text of an empty JSON object, so when nothing is stored the
                // loop adds nothing and the map is empty.
                String jsonString = pSharedPref.getString("keywords", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = jsonObject.getString(key);
                    map.put(key, value);
                }
            }
        }
        catch (Exception e){
            // context might be null most likely due to M2MBeaconMonitor methods having not been called yet
            Log.w(TAG, "Context in State was null, most likely M2MBeaconMonitor methods have yet to be called.");
            // Any failure gives null, including a parse error in the stored text, not only a
            // missing context.
            map = null;
        }
        return map;
    }
	
	
	public synchronized String getPublisherLink() {
		return publisherLink;
	}
	
	public synchronized void setPublisherLink(String publisherLink) {
		this.publisherLink = publisherLink;
	}
	
	public synchronized void setNotificationDrawableId(int appIconId) {
		notificationDrawableId = appIconId;
	}
	
	public synchronized int getNotificationDrawableId() {
		return notificationDrawableId;
	}
	
	/**
	 * Returns true at the first ad deep-link handler with a non-empty URL, or at any
	 * publisher-link handler while the publisher link is non-empty. Returns false for an empty
	 * list. The nested getPublisherLink calls reenter the same lock.
	 */
	public synchronized boolean isDeepLinkScheduled() {
		for(ActionHandler x : deferredActionHandlers) {
			if (x instanceof AdDeepLinkActionHandler && !((AdDeepLinkActionHandler)x).getUrl().isEmpty()) {
				return true;
			} else if(x instanceof PublisherLinkActionHandler && getPublisherLink() != null && !getPublisherLink().isEmpty()) {
				return true;
			}
		}
		
		return false;
	}
	
	public synchronized void addDeferredActionHandlers(List<ActionHandler> xs) {
		// Appends in order, and duplicates are kept.
		deferredActionHandlers.addAll(xs);
	}
	
	public synchronized void clearDeferredActionHandlers() {
		deferredActionHandlers.clear();
	}
	
	/**
	 * Returns a copy, so callers can iterate without holding the lock and cannot change the stored
	 * list.
	 */
	public synchronized List<ActionHandler> getDeferredActionHandlers() {
		List<ActionHandler> ret = new LinkedList<ActionHandler>();
		ret.addAll(deferredActionHandlers);
		return ret;
	}
	
	public synchronized DisplayInterstitialActionHandler getInterstitialActionHandler() {
		return interstitialActionHandler;
	}
	
	public synchronized void setInterstitialActionHandler(DisplayInterstitialActionHandler interstitialActionHandler) {
		this.interstitialActionHandler = interstitialActionHandler;
	}
	
	public synchronized void setActionHandlerReplacementFields(JSONObject x) {
		this.actionHandlerReplacementFields = x;
	}
	
	/**
	 * Copies through a string round trip, so changes to the returned object do not reach the
	 * stored fields. Returns null when nothing has been set.
	 */
	public synchronized JSONObject getActionHandlerReplacementFields() {
		JSONObject ret = null;
		
		try {
			if(this.actionHandlerReplacementFields != null) {
				ret = new JSONObject(actionHandlerReplacementFields.toString());
			}
		} catch (JSONException je) {
			// Not possible
		}
		
		return ret;
	}
	
	private IMLocation geofence_most_recent = null;
	public IMLocation getGeofence_most_recent() {
		return geofence_most_recent;
	}
	public void setGeofence_most_recent(IMLocation geofence_most_recent) {
		this.geofence_most_recent = geofence_most_recent;
	}

	private int geofence_loc_refresh_retries_current = -1;	
	public int getGeofence_loc_refresh_retries_current() {
		return geofence_loc_refresh_retries_current;
	}
	
	public void setGeofence_loc_refresh_retries_current(
			int geofence_loc_refresh_retries_current) {
		this.geofence_loc_refresh_retries_current = geofence_loc_refresh_retries_current;
	}
	
	public String getPublisherUserId() {
		return publisherUserId;
	}

	public void setPublisherUserId(String publisherUserId) {
		this.publisherUserId = publisherUserId;
	}
	
	/**
	 * Writes the token, then sends the instance id, signature and token to the server in a
	 * DeviceInitNetTask. A request is sent on every call, even when the token is unchanged. If the
	 * application context is null, the method does nothing.
	 */
	public void setPushToken(Context mContext, String pushToken) {
		Context appContext = mContext.getApplicationContext();
		if(appContext != null) {
			SharedPreferences prefs = appContext.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
			prefs.edit().putString(PUSH_TOKEN, pushToken).commit();
			
			//Notify the server if the push token is updated
			M2MSvcConfig config = M2MSvcConfig.instance(appContext);
			String instId = config.getInstanceId();
			String instIdSign = config.getInstanceIdSignature();
			DeviceInitNetTask.Request request = new DeviceInitNetTask.Request(appContext, instId, instIdSign, pushToken);
			DeviceInitNetTask task = new DeviceInitNetTask(request);
			ExecutorUtil.executeTask(task);
		}
	}
	
	public String getPushToken(Context context) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);		
		// Null when no token has been stored.
		return prefs.getString(PUSH_TOKEN, null);
	}
	
	public boolean isBleObtainable(Context context) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);		
		// Defaults to true when the flag has never been written.
		return prefs.getBoolean(BLE_OBTAINABLE, true);
	}
	
	public void setBleObtainable(Context context, boolean isObtainable) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(BLE_OBTAINABLE, isObtainable).commit();
	}
	
	public int getBleLastObtained(Context context) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);		
		// Returns 2 when no value has been stored.
		return prefs.getInt(BLE_LAST_OBTAINED, 2);
	}
	
	public void setBleLastObtained(Context context, int bleLastObtained) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
		prefs.edit().putInt(BLE_LAST_OBTAINED, bleLastObtained).commit();
	}
			
	private final static String BLE_OBTAINABLE = "bleObtainable";
	private final static String BLE_LAST_OBTAINED = "bleLastObtained";

	private static final String DEVICE_UUID = "device_uuid";
	private static final String DEVICE_UUID_SOURCE = "device_uuid_source";
	private static final String PUSH_TOKEN = "push_token";
	private static final String INIT_TIMESTAMP = "initTimestamp";
	
	/**
	 * The value should be in epoch seconds, because isInitIntervalExpired compares it with the
	 * current time divided by 1000.
	 */
	public static void setInitIntervalPreference(Context appContext, long value){
		SharedPreferences prefs = appContext.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(INIT_TIMESTAMP, value);
		editor.commit();
	}
	
	/**
	 * Expired when the stored timestamp plus the configured init interval is strictly before now.
	 * Example: timestamp 1000, interval 600, now 1500 gives a next time of 1600, so not expired;
	 * at 1700 it is expired; at exactly 1600 it is not.
	 */
	public static boolean isInitIntervalExpired(Context appContext){
		Log.v(TAG, "entering State::isInitIntervalExpired()");
		boolean isExpired = true;
		SharedPreferences prefs = appContext.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
		
		// With no stored timestamp the result stays true, so the first check always reports
		// expired.
		if(prefs.contains(INIT_TIMESTAMP)){
			long expiration = M2MSvcConfig.instance(appContext).getInitInterval();
			long currentTime = (System.currentTimeMillis()/1000);
			long timestamp = prefs.getLong(INIT_TIMESTAMP, 0);
			long nextInitTime = timestamp + expiration;
			
			isExpired = nextInitTime < currentTime;
		}
		return isExpired;
	}
	
	public static void resetInitInterval(Context appContext){
		Log.v(TAG, "entering State::resetInitInterval()");
		SharedPreferences prefs = appContext.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
		// Stores 0 rather than removing the key, so the next init time equals the interval itself.
		// That is earlier than the current epoch seconds unless the interval is larger, so the
		// next check reports expired.
		prefs.edit().putLong(INIT_TIMESTAMP, 0).commit();
	}
	
	/**
	 * Used by the keyword and device UUID methods, which take no Context argument.
	 */
	private Context context;	
	public Context getContext() {
		return context;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Null when no context is set or no source has been stored.
	 */
	public String getDeviceUuidSource() {
		Context appContext = State.singleton().getContext();
		String deviceUuidSource = null;
		if(appContext != null){			
			SharedPreferences prefs = appContext.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);			
			deviceUuidSource = prefs.getString(DEVICE_UUID_SOURCE, null);
		}
		return deviceUuidSource;
	}
	
	/**
	 * Falls back to M2MServiceUtil.determineUuid when nothing is stored; this method does not
	 * write that result back. Returns null when no context is set.
	 */
	public String getDeviceUuid(){
		Context appContext = State.singleton().getContext();		
		String deviceUuid = null;
		if(appContext != null){			
			SharedPreferences prefs = appContext.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
			deviceUuid = prefs.getString(DEVICE_UUID, null);
			
			if(deviceUuid == null){
				deviceUuid = M2MServiceUtil.determineUuid(context);
			}
		}
		return deviceUuid;
	}
	
	/**
	 * Writes the UUID and its source in one commit, so the two stay paired.
	 */
	public void setDeviceUuid(String uuidSource, String uuid){
		Context appContext = State.singleton().getContext();
		SharedPreferences prefs = appContext.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DEVICE_UUID, uuid);
		editor.putString(DEVICE_UUID_SOURCE, uuidSource);
		editor.commit();
	}
	
	private boolean limitAdTrackingPref;
	

	public boolean isLimitAdTrackingPref() {
		return limitAdTrackingPref;
	}
	
	public void setLimitAdTrackingPref(boolean limitAdTrackingPref) {
		this.limitAdTrackingPref = limitAdTrackingPref;
	}
	
	public boolean isServicerestartRequired() {
		return isServicerestartRequired;
	}
	
	public void setServicerestartRequired(boolean isServicerestartRequired) {
		this.isServicerestartRequired = isServicerestartRequired;
	}
}
