/*
 * Static helpers that tie the M2M service together: signing and checking intents with an HMAC over
 * a random UUID, deriving a device ID, switching iBeacon monitoring and geofencing to match
 * foreground state and config, dispatching push messages, and running publisher initialisation.
 * initialise checks Play Services and Bluetooth, then on a background task _initialise either
 * calls doInit to queue a PublisherInitNetTask or, when the init interval has not expired, calls
 * updateServiceState directly. Shared state lives in the State singleton and the M2MSvcConfig
 * instance. One GeofencingBroadcastReceiver instance is reused across each unregister and register
 * cycle.
 */
package com.nortafen.m2m.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nortafen.geofencing.Constants;
import com.nortafen.geofencing.Util;
import com.nortafen.geofencing.locations.LocationFixService;
import com.nortafen.m2m.M2MServiceCallback;
import com.nortafen.m2m.geofence.GeofencingBroadcastReceiver;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;
import com.nortafen.m2m.internal.network.DeviceLogEntryNetTask;
import com.nortafen.m2m.internal.network.NetworkTask;
import com.nortafen.m2m.internal.network.PublisherInitNetTask;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.service.MonitorState;

import java.io.IOException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class M2MServiceUtil {
	
	public static final String TAG = "inmarket."
			+ M2MServiceUtil.class.getSimpleName();
	
	/**
	 * Single shared receiver instance; updateServiceState unregisters it before each registration
	 * so repeated calls do not stack registrations of it.
	 */
	public static final GeofencingBroadcastReceiver geofencing_receiver = new GeofencingBroadcastReceiver();

	private M2MServiceUtil() {
		
	}

	/**
	 * Recomputes the HMAC-SHA1 of the intent's UUID extra under the notification secret and
	 * compares the hex strings. A missing UUID is hashed as the text "null" by hash_hmac. A
	 * missing hmac extra makes equals return false.
	 */
	public static boolean validateIntentSignature(final Context context, final Intent intent) {
		final M2MSvcConfig config = M2MSvcConfig.instance(context);
		final String uuid = intent.getStringExtra("m2m.sign.uuid");
		final String hmac = intent.getStringExtra("m2m.sign.hmac");
		final String ourCopy = hash_hmac("HmacSHA1", uuid, config.getNotificationSecret());
		return ourCopy.equals(hmac);
	}

	/**
	 * Pairs with validateIntentSignature: each intent gets a fresh random UUID plus its HMAC under
	 * the same secret, so the receiver can recompute the HMAC and compare.
	 */
	public static void addIntentSignature(final Context context, final Intent intent) {
		final M2MSvcConfig config = M2MSvcConfig.instance(context);
		final String uuid = UUID.randomUUID().toString();
		final String hmac = hash_hmac("HmacSHA1", uuid, config.getNotificationSecret());
		intent.putExtra("m2m.sign.uuid", uuid);
		intent.putExtra("m2m.sign.hmac", hmac);
	}

	/**
	 * Returns the MAC as lowercase hex, two characters per byte, so 40 characters for HmacSHA1. On
	 * any exception, such as an unknown algorithm or a null key, it logs and returns an empty
	 * string.
	 */
	public static String hash_hmac(final String algo, final String data, final String key) {
		try {
			Mac mac = Mac.getInstance(algo);
			SecretKeySpec secret = new SecretKeySpec(key.getBytes(), algo);
			mac.init(secret);
			// A null data value is hashed as the bytes of the text "null", so a missing input
			// still yields a digest; getBytes uses the platform default charset.
			byte[] rawBytes = mac.doFinal(data == null ? "null".getBytes() : data.getBytes());
			StringBuilder ret = new StringBuilder(rawBytes.length * 2);
			for (byte rawByte : rawBytes) {
				// Masking with 0xff turns a signed byte into 0 to 255: byte -1 gives "ff", while
				// byte 10 gives "a", which the next step pads to "0a".
				String hex = Integer.toHexString(rawByte & 0xff);
				if (hex.length() == 1)
					ret.append('0');
				ret.append(hex);
			}
			return ret.toString();
		} catch (Exception ex) {
			android.util.Log.v(TAG, "Exception [" + ex.getMessage() + "]", ex);
		}
		return "";
	}

	/**
	 * Marks the app as foreground before updateServiceState so that call takes the foreground
	 * monitoring branch. A pending interstitial handler is launched if present; only when there is
	 * none do the deferred action handlers run.
	 */
	public static void onForeground(final Context inContext) {
		Log.v(TAG, "entering onForeground()");
		final Context context = inContext.getApplicationContext();

		State.singleton().setForeground(true);
		updateServiceState(context.getApplicationContext());
		
		final DisplayInterstitialActionHandler interstitialActionHandler = State.singleton().getInterstitialActionHandler();
		if (null != interstitialActionHandler) {
			Log.v(TAG, "Attempting to launch interstitial page");

			// Clearing the handler before running it means a later onForeground call will not
			// launch the same interstitial again.
			State.singleton().setInterstitialActionHandler(null);
			final ActionHandlerContext ahContext = new ActionHandlerContext();
			ahContext.androidContext(context);

			interstitialActionHandler.setContext(ahContext).run();
		} else {
			Log.v(TAG,
					"No interstitial page, instead executing the deferred actions");

			// Run any deferred action handlers in the background.
			ExecutorUtil.executeTask(new Runnable() {

				@Override
				public void run() {
					try {
						ExecutorUtil.executeDeferredActionHandlersSynchronous(context);
					} catch (final InterruptedException ex) {
						Log.e(TAG,
								"InterruptedException waiting for \"deferred\" ActionHandler objects to execute.",
								ex);
					}
				}

			});
		}
	}

	/**
	 * Prefers the Google advertising ID, lowercased. Otherwise it builds a deterministic UUID from
	 * hardware identifiers and records it in State under DEVICEUUID_DSM before returning it.
	 */
	public static final String determineUuid(final Context context) {
		String advertisingId = getAdvertisingId(context);
		if (null != advertisingId) {
			return advertisingId.toLowerCase();
		} else {
			// Otherwise, derive an ID from the device, SIM and Wi-Fi MAC identifiers.
			String dev = "null";
			String sim = "null";
			String mac = "null";
			// String concatenation turns a null identifier into the text "null", the same text a
			// missing manager leaves, so absent IDs still hash to a fixed value.
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (null != tm) {
				dev = "" + tm.getDeviceId();
				sim = "" + tm.getSimSerialNumber();
			}
			WifiManager wfm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (null != wfm) {
				mac = "" + wfm.getConnectionInfo().getMacAddress();
			}
			// The MAC hash fills the high 64 bits; the device hash shifted up 32 bits, OR'd with
			// the SIM hash's 32 bits, fills the low 64 bits.
			UUID uuid = new UUID(mac.hashCode(),
					(((long) dev.hashCode() << 32) | (sim.hashCode() & 0xffffffffL)));
			String u = uuid.toString().toLowerCase();
			State.singleton().setDeviceUuid(State.DEVICEUUID_DSM, u);
			return u;
		}
	}
	
	@SuppressWarnings("boxing")
	private static final String getAdvertisingId(final Context context) {
		String ret = null;
		if (ConnectionResult.SUCCESS == GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context)) {
			// Google Play Services is available, so use the Google Advertising ID.

			synchronized (M2MServiceUtil.class) {
				try {
					ExecutorUtil.executeTask(new Runnable() {

						@Override
						public void run() {
							synchronized (M2MServiceUtil.class) {
								try {
									final AdvertisingIdClient.Info adInfo = AdvertisingIdClient
											.getAdvertisingIdInfo(context);
									State.singleton().setDeviceUuid(State.DEVICEUUID_ADID,
											adInfo.getId());
									State.singleton()
											.setLimitAdTrackingPref(adInfo.isLimitAdTrackingEnabled());
								} catch (IOException e) {
									// Unrecoverable error connecting to Google Play services.
								} catch (GooglePlayServicesRepairableException e) {
									// Google Play services is not available right now.
								} catch (GooglePlayServicesNotAvailableException e) {
									// Google Play services is not available entirely.
								} finally {
									// notify the waiting caller that Google Advertising ID
									// determination has completed
									M2MServiceUtil.class.notify();
								}
								
							}

						}

					});

					// wait for Google Advertising ID determination to complete
					// before continuing on
					M2MServiceUtil.class.wait();
				} catch (final InterruptedException ex) {
					// fall back on whatever device UUID is currently set
				}
			}
			
			// Read only after the wait, once the task has had its chance to store the advertising
			// ID and the limit-ad-tracking preference.
			ret = State.singleton().getDeviceUuid();
		}
		return ret;
	}
	

	/**
	 * Applies config to running services: sets the monitor expiry, starts or stops the iBeacon
	 * service by the foreground or background monitoring flag when Bluetooth verifies, then
	 * re-registers or stops geofencing by the opt-in flag. Both branches handle geofencing the
	 * same way and differ only in which monitoring flag they read.
	 */
	public static final void updateServiceState(final Context context) {
		
		final M2MSvcConfig config = M2MSvcConfig.instance(context);
		final IBeaconUtil ibu = new IBeaconUtil(context);
		
		// The 1000L factor makes the multiplication long, so large second counts cannot overflow
		// int; for example 30 seconds becomes 30000 milliseconds.
		MonitorState.INSIDE_EXPIRATION_MILLIS = (config.getMonitorExpireSeconds()*1000L);
		Log.d(TAG, String.format("onInitSuccess() - INSIDE_EXPIRATION_MILLIS=%d"
				, MonitorState.INSIDE_EXPIRATION_MILLIS));
		
		if(State.singleton().isForeground()){
			// When Bluetooth does not verify, the iBeacon service is left as it is, neither
			// started nor stopped.
			if(ibu.verifyBluetooth() == Boolean.TRUE) {
				if(config.monitorInForeground()) {
					M2MServiceUtil.startIBeaconService(context.getApplicationContext());
				}
				else {
					M2MServiceUtil.stopIBeaconService(context.getApplicationContext());
				}
			}
			// Unregistering first keeps at most one registration of the shared receiver; the
			// IllegalArgumentException thrown when it was not registered is ignored.
			try {
				context.unregisterReceiver(geofencing_receiver);
			} catch(IllegalArgumentException ex) {}
			final Boolean optedIn = config.isOptedInForGeofencing();
			if (optedIn) {
				LocationFixService.startService(
						context.getApplicationContext());
				context.registerReceiver(geofencing_receiver, 
						new IntentFilter(Constants.LOCATION_NOTIFY_ACTION));
			} else {
				LocationFixService.stopService();
			}
		}
		else{
			if(ibu.verifyBluetooth() == Boolean.TRUE ) {
				if(config.monitorInBackground()) {
					M2MServiceUtil.startIBeaconService(context.getApplicationContext());
				}
				else {
					M2MServiceUtil.stopIBeaconService(context.getApplicationContext());
				}
			}
			try {
				context.unregisterReceiver(geofencing_receiver);
			} catch(IllegalArgumentException ex) {}
			final Boolean optedIn = config.isOptedInForGeofencing();
			if (optedIn) {
				LocationFixService.startService(
						context.getApplicationContext());
				context.registerReceiver(geofencing_receiver, 
						new IntentFilter(Constants.LOCATION_NOTIFY_ACTION));
			} else {
				LocationFixService.stopService();
			}
		}
	}

	/**
	 * Returns true when the push JSON carried either a full impression, handled at once by
	 * constructing a NetworkTask.Result, or an impression_id, resolved by queuing an
	 * AdvertiserDecisionNetTask. Any other message, a missing or malformed message extra, or any
	 * throwable along the way yields false.
	 */
	public static final boolean handlePushMessage(final Context context, final Intent intent){
		boolean ret = false;
		final String push_message = intent.getStringExtra("message");
		try{
			// A null or malformed message extra makes this constructor throw, which the catch
			// below turns into a false result.
			final JSONObject messageObj = new JSONObject(push_message);

			//check for full impression
			if (messageObj.has("impression")) {
				final JSONObject impressionObj = messageObj.getJSONObject("impression");
				Log.i(TAG_HPM, String.format("handlePushMessage() - entering with full impression: %s",
						impressionObj.toString()));
				
				// The result object is built only for its constructor's effect.
				new NetworkTask.Result(context, impressionObj);
				
				ret = true;
			}
			//check for impression_id
			else if (messageObj.has("impression_id")) {
				final String impression_id = messageObj.getString("impression_id");
				Log.i(TAG_HPM, String.format("handlePushMessage() - entering with impression_id: %s",
						impression_id));

				final AdvertiserDecisionNetTask.Request params = new AdvertiserDecisionNetTask.Request(context);
				final M2MSvcConfig config = M2MSvcConfig.instance(context.getApplicationContext());
				
				params.instanceId = config.getInstanceId();
				params.instanceIdSignature = config.getInstanceIdSignature();
				// These two flags report only whether a publisher link or notify title is set, not
				// their values.
				params.publisherLink = State.singleton().getPublisherLink() != null;
				params.publisherPush = State.singleton().getPublisherNotifyTitle() != null;
				params.advertiserPush = State.singleton().isAdNotify();
				params.impressionId = impression_id;
				final AdvertiserDecisionNetTask task = new AdvertiserDecisionNetTask(params);
				ExecutorUtil.executeTask(task, 0);
				
				ret = true;
			} 
		} 
		catch (Throwable t){
			Log.v(TAG_HPM, "exception " + t.getLocalizedMessage());
		}
		
		return ret;
	}
	
	/**
	 * Starts the service only when it reports not started, so repeated calls from
	 * updateServiceState do not restart it; stopIBeaconService mirrors this check.
	 */
	public static final void startIBeaconService(final Context context) {
		if(false == isServiceStarted(context.getApplicationContext()))
			IBeaconConsumerService.startService(context.getApplicationContext());
	}
	
	public static final void stopIBeaconService(final Context context) {
		if(isServiceStarted(context.getApplicationContext()))
			IBeaconConsumerService.stopService(context.getApplicationContext());
	}
	
	/**
	 * Reads the static state of IBeaconConsumerService and logs it under that service's tag before
	 * reporting whether it is started.
	 */
	public static final boolean isServiceStarted(final Context context) {
		IBeaconConsumerService.State state = IBeaconConsumerService.getState();
		Log.d("inmarket."
				+ IBeaconConsumerService.class.getSimpleName(),
				"Current State is "+state);
		return state.isStarted();
	}
	
	public static final String TAG_HPM = TAG + "-HPM";
	
	/**
	 * Invokes the callback on a background task with the current config, error code and message. A
	 * null callback means nothing is queued, and exceptions thrown by the callback are logged
	 * rather than propagated.
	 */
	public static final void callBack_onM2MServiceConfig(final Context context
			, final M2MServiceCallback callback
			, final int err
			, final String mesg) {
		if (null != callback) {
			ExecutorUtil.executeTask(new Runnable() {

				@Override
				public void run() {
					try {
						final M2MSvcConfig config = M2MSvcConfig.instance(context);
						callback.onM2MServiceConfig(config, err, mesg);
					} catch (final Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}
				}

			});
		}
	}

	/**
	 * The Play Services and Bluetooth checks only report failures to the callback, with error
	 * codes -50 and -3; neither returns early, so _initialise is still queued afterwards and the
	 * callback may be invoked more than once.
	 */
	public static final void initialise(final Context context
			, final boolean forceInitFlag
			, final M2MServiceCallback pubUpdateResult) {
		int result = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		if (ConnectionResult.SUCCESS != result) {
			Log.w(TAG,
					"inMarket Mobile-to-Mortar unable to start any geofencing services "
							+ "because Google Play Services is not available.  Reason: \""
							+ GooglePlayServicesUtil.getErrorString(result)
							+ "\"");
			callBack_onM2MServiceConfig(context, pubUpdateResult, -50
					, GooglePlayServicesUtil.getErrorString(result));
		}
		final IBeaconUtil ibu = new IBeaconUtil(context);
		if(ibu.verifyBluetooth() != Boolean.TRUE) {
			final String mesg = "inMarket Mobile-to-Mortar unable to start any "
					+ "iBeacon monitoring services because BluetoothLE is unavailable";
			Log.e(TAG, mesg);
			callBack_onM2MServiceConfig(context, pubUpdateResult, -3
					, mesg);
		}
		ExecutorUtil.executeTask(new Runnable() {

			@Override
			public void run() {
				try {
					_initialise(context, forceInitFlag, pubUpdateResult);
				} catch (final Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}

		});
	}

	/**
	 * Runs on the executor. forceInitFlag or an expired init interval leads to doInit; otherwise a
	 * non-null callback receives code 1 with "SUCCESS" and service state is updated from the
	 * current config.
	 */
	public static final void _initialise(final Context context
			, final boolean forceInitFlag
			, final M2MServiceCallback pubUpdateResult) {
		// The returned instance is not kept; the call only obtains the config before the interval
		// check below.
		M2MSvcConfig.instance(context);
		boolean doInit = forceInitFlag;
		if (!doInit) {
			if (State.isInitIntervalExpired(context)) {
				doInit = true;
			} else if (null != pubUpdateResult) {
				callBack_onM2MServiceConfig(context, pubUpdateResult
						, 1, "SUCCESS");
			}
		}
		if (doInit) {
			doInit(context, pubUpdateResult);
		} else {
			Log.d(M2MServiceUtil.class.getCanonicalName(),
					"No init, init time interval not expired");
			updateServiceState(context.getApplicationContext());
		}
	}

	/**
	 * Copies publisher settings from config into a PublisherInitNetTask request and queues the
	 * task; the attached Listener receives the result together with the context and callback.
	 */
	public static void doInit(final Context context
			, final M2MServiceCallback pubUpdateResult) {
		final M2MSvcConfig config = M2MSvcConfig.instance(context);
		final PublisherInitNetTask.Request params = new PublisherInitNetTask.Request(context.getApplicationContext());
		params.publisherId = config.getPublisherId();
		params.publisherUserId = config.getPublisherUserId();
		params.enablePushMessage = config.isOptedInForPush();
		params.demoModeOn = config.isDemoModeOn();
		params.geofencingEnabled = config.isOptedInForGeofencing();
		
		PublisherInitNetTask task = new PublisherInitNetTask(params);
		task.addListener(new PublisherInitNetTask.Listener(context, pubUpdateResult));
		ExecutorUtil.executeTask(task);
	}
	
	/**
	 * Refreshes service state and, when a most recent geofence exists and a non-empty instance ID
	 * is configured, starts a locations fetch for that geofence.
	 */
	public static void postInit(final Context context) {
		updateServiceState(context.getApplicationContext());
		if (null != State.singleton().getGeofence_most_recent()
				&& null != M2MSvcConfig.instance(context).getInstanceId()
				&& !M2MSvcConfig.instance(context).getInstanceId().isEmpty()) {
			GeofencingBroadcastReceiver.initiateLocationsFetch(context,
					State.singleton().getGeofence_most_recent());
		}
	}
	
	/**
	 * Sends with level 0.
	 */
	public static void sendDeviceLogEntry(final Context context, final String type, final String data) {
		sendDeviceLogEntry(context, type, data, 0);
	}
	
	/**
	 * Only entries of the BLE type are sent; other types are dropped without effect. The task runs
	 * on a new thread rather than the executor, and any throwable from it is logged so it does not
	 * escape that thread.
	 */
	public static void sendDeviceLogEntry(final Context c, String type, String data, int level){		
		if(type.equals(DeviceLogEntryNetTask.TYPE_BLE)){
			final Context context = c.getApplicationContext();
			final M2MSvcConfig config = M2MSvcConfig.instance(context);
			final String id = config.getInstanceId();
			final String sign = config.getInstanceIdSignature();
			
			final DeviceLogEntryNetTask.Request req = new DeviceLogEntryNetTask.Request(context, id, sign, type, data, level);
			final DeviceLogEntryNetTask task = new DeviceLogEntryNetTask(req);
			new Thread() {
				@Override
				public void run() {
					try {
						task.run();
					} catch (Throwable ex) {
						Log.e("sendDeviceLogEntry", "M2M Task Uncaught exception", ex);
					}
				}
			}.start();
		}
	}
}
