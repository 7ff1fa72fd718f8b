/*
 * Sends a publisher initialization POST carrying device, app and publisher settings, and turns the
 * JSON reply into stored service and geofence settings. Request gathers package details and the
 * device uuid when it is built, and buildHttpRequest form-encodes them. onResponseSuccess parses
 * the reply into a Result, whose constructor writes into the shared M2MSvcConfig instance and the
 * saved geofence Config, and then records the init time in State. Listener reports the outcome to
 * the M2MServiceCallback: a filled config leads to onInitSuccess and postInit, while HTTP errors
 * and exceptions mark init as failed and report code -2.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nortafen.geofencing.Config;
import com.nortafen.geofencing.Util;
import com.nortafen.m2m.M2MServiceCallback;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublisherInitNetTask extends NetworkTask<PublisherInitNetTask.Request, PublisherInitNetTask.Result>
{
	private static final String LOG_TAG = "inmarket." + PublisherInitNetTask.class.getSimpleName();

    public PublisherInitNetTask(Request requestParams)
	{
		super(requestParams);
	}

    @Override
	protected HttpRequest buildHttpRequest()
	{
		HttpPost request = new HttpPost("https://api.m2m-service.example/publisher/init");

		List<NameValuePair> postParameters = new LinkedList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("uuid", requestParams.uuid));   
		postParameters.add(new BasicNameValuePair("uuid_type", requestParams.uuidType));
		
		postParameters.add(new BasicNameValuePair("pub_id", requestParams.publisherId));
		postParameters.add(new BasicNameValuePair("pub_uid", requestParams.publisherUserId));
		// Booleans go out as "1" or "0" in each of the three flag fields.
		postParameters.add(new BasicNameValuePair("enable_local_push", requestParams.enablePushMessage ? "1":"0"));
		postParameters.add(new BasicNameValuePair("demo_mode", requestParams.demoModeOn ? "1":"0"));
		postParameters.add(new BasicNameValuePair("geofencing_enabled", requestParams.geofencingEnabled ? "1":"0"));
		// Fixed value sent on every request, independent of any request field.
		postParameters.add(new BasicNameValuePair("m2m_rels", "225"));
		
		postParameters.add(new BasicNameValuePair("app_name", requestParams.applicationName));
		postParameters.add(new BasicNameValuePair("app_pkg", requestParams.packageName));
		postParameters.add(new BasicNameValuePair("app_build", requestParams.versionName));
		postParameters.add(new BasicNameValuePair("app_rels", requestParams.versionCode));
		// Unix time in whole seconds, truncated by integer division, so a clock reading of 12345
		// ms is sent as "12".
		postParameters.add(new BasicNameValuePair("client_timestamp", String.valueOf(new Date().getTime()/1000)));
		
		// pushToken and keywords are inherited request fields, and each is added only when
		// non-null, so a null value omits the key instead of sending an empty one.
		if (requestParams.pushToken != null)
			postParameters.add(new BasicNameValuePair("push_token", requestParams.pushToken));
		
		if (requestParams.keywords != null)
			postParameters.add(new BasicNameValuePair("keywords", requestParams.keywords));
		
		try
		{
			request.setEntity(new UrlEncodedFormEntity(postParameters));
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(LOG_TAG, "Exception:", e);
		}
		return request;
	}

	@Override
	protected Result onResponseSuccess(HttpResponse response) throws Exception
	{
		JSONObject json = readAllAsJSON(response);
		try
		{
			Result result = new Result(requestParams.context, json);
			// Runs only after the Result has been built without error, so a reply that fails to
			// parse does not store a new init time; the stored value is in seconds.
			State.setInitIntervalPreference(requestParams.context, System.currentTimeMillis() / 1000);
			Log.v(LOG_TAG, "Publisher Init for "+requestParams.publisherId+"  was successful ");

			return result;
		}
		catch (java.lang.Exception ex)
		{
			// Failures from building the Result or saving the time are rethrown wrapped in
			// Exception; failures inside readAllAsJSON occur before the try and are not wrapped
			// here.
			throw new Exception(ex);
		}
	}

	public static class Request extends NetworkTask.Request
	{
		public String applicationName;
		public String packageName;
		public String versionName;
		public String versionCode;
		public String publisherId;
		public String publisherUserId;
		public boolean enablePushMessage;
		public boolean geofencingEnabled;
		public boolean demoModeOn;
		public String uuid;
		public String uuidType;

		/**
		 * Reads the app's own package details. If the package lookup fails, the error is logged
		 * and the four app fields stay null, but the uuid fields are still filled from State.
		 */
		public Request(Context context)
		{
			super(context);
			PackageInfo packageInfo;
			try
			{
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				applicationName = (String) packageInfo.applicationInfo.loadLabel(context.getPackageManager());
				packageName = packageInfo.packageName;
				versionName = packageInfo.versionName;
				versionCode = String.valueOf(packageInfo.versionCode);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e(LOG_TAG, "Exception:", e);
			}

		    uuid = State.singleton().getDeviceUuid();
		    uuidType = State.singleton().getDeviceUuidSource();
		    }
	}

	public static class Result extends NetworkTask.Result
	{
		public M2MSvcConfig config;

		public Result(Context context, JSONObject resultBody) throws JSONException
		{
			super(context, resultBody);
			// A status of -1 leaves config null, and so does a reply without a "data" object; the
			// listener treats a null config as "no successful init".
			if (status.result == -1)
				return;

			JSONObject resultData = resultBody.optJSONObject("data");
			if (resultData == null)
				return;

			// config is set whenever "data" exists, even when the "config" key is absent, so a
			// bare data object still counts as success in the listener.
			config = M2MSvcConfig.instance(context.getApplicationContext());
			if (resultData.has("config"))
			{
				JSONObject resultConfig = resultData.getJSONObject("config");
				// Missing keys fall back to the defaults shown; for these flags only a value of
				// exactly 1 means true, so "foreground": 0 or 2 gives false, and an absent key
				// gives true.
				config.setForeground(resultConfig.optInt("foreground", 1) == 1);
				config.setBackground(resultConfig.optInt("background", 1) == 1);
                config.setInStoreRangingTime(resultConfig.optInt("instore_range_interval", 5));
                config.setSessionTime(resultConfig.optInt("session_time", 15));
                config.setDecisionInterval(resultConfig.optInt("decision_interval", 5));
                config.setIBeaconCooldown(resultConfig.optInt("ibeacon_cooldown", 60));
                config.setFeralBeaconCooldown(resultConfig.optInt("feral_beacon_cooldown", 120));
                config.setMonitorSessionTime(resultConfig.optInt("monitor_session_time", 10));
                config.setMonitorSleepInterval(resultConfig.optInt("monitor_sleep_interval", 60));
                config.setMonitorExpireSeconds(resultConfig.optInt("monitor_expire_seconds", 30));
				config.setInitInterval(resultConfig.optInt("init_interval", 600));
				config.setDemoModeOn(resultConfig.optInt("demo_mode", 0) == 1);
				config.setOptInForPush(resultConfig.optInt("local_push_optin", 1) == 1);
                config.setOptInForGeofencing(resultConfig.optInt("geofence_optin", 1) == 1);
                // optString returns "" when the key is missing.
                config.setGeofencingLoggedReactions(resultConfig.optString("geofence_logged_reactions", ""));
                config.setGeofenceLocRefreshRetries(resultConfig.optInt("geofence_loc_refresh_retries", 3));

                // Distances arrive in feet and are stored in meters
                Config geoFenceConfig = Config.load(context);
				// The cast truncates the converted meters toward zero rather than rounding.
				geoFenceConfig.highAccurThresh = (int)Util.convertFeetToMeters(resultConfig.optDouble("geofence_highacc_dist", 650));
				geoFenceConfig.highAccurSleepSeconds = resultConfig.optInt("geofence_highacc_sleep", 300);
				geoFenceConfig.sleepSeconds = resultConfig.optInt("geofence_normal_sleep", 300);
				geoFenceConfig.stoppedDistThresh = (int)Util.convertFeetToMeters(resultConfig.optDouble("geofence_stopped_dist", 300));
                geoFenceConfig.topOppRange = (int)Util.convertFeetToMeters(resultConfig.optDouble("geofence_topopps_dist", 300));
                geoFenceConfig.desiredAccuracy = (int)Util.convertFeetToMeters(resultConfig.optInt("geofence_desired_accuracy", 100));
                // Sent as a number that may have a fraction, then truncated, so 10.9 becomes 10.
                geoFenceConfig.desiredAccuracyTimeout = (int)(resultConfig.optDouble("geofence_desired_accuracy_timeout", 10.0));
                geoFenceConfig.maxHighAccuracyPingCount = (int)(resultConfig.optDouble("max_high_accuracy_ping_count", 15.0));
                // Geofence settings are persisted only when the reply carried a "config" object.
                geoFenceConfig.save();

			}

			if (resultData.has("instance"))
			{
				JSONObject resultInstance = resultData.getJSONObject("instance");
				// A missing "id" or "signature" is stored as an empty string.
				config.setInstanceId(resultInstance.optString("id"));
				config.setInstanceIdSignature(resultInstance.optString("signature"));
			}


            if (resultData.has("proximity_uuids"))
			{
                JSONArray uuidArray = resultData.getJSONArray("proximity_uuids");

                List<String> prevList = config.getProximityUuids();

                // The list returned by the config is cleared and refilled in array order, so an
                // empty array leaves it empty; when the key is absent the previous list is left
                // untouched.
                prevList.clear();
                for(int i=0; i<uuidArray.length(); i++) {
                    prevList.add(uuidArray.getString(i));
                }
            }
		}
	}

	public static class Listener extends NetworkTask.Listener<Request, Result>
	{
		private M2MServiceCallback pubUpdateResult;
		private Context context;

		/**
		 * The context given here is used for callbacks and postInit, while config lookups in
		 * onError and onException use the context held by State.
		 */
		public Listener(Context context, M2MServiceCallback pubUpdateResult)
		{
			this.context = context;
			this.pubUpdateResult = pubUpdateResult;
		}

		@Override
		public void onSuccess(HttpResponse response, Request params, Result result)
		{
			super.onSuccess(response, params, result);

			M2MSvcConfig config = result.config;
			// Success is judged by whether Result filled config, not by the status alone. With no
			// config, only a negative status takes the failure path, and a non-negative status
			// without config fires no callback at all.
			if (config != null)
			{
				config.onInitSuccess(params.context);
			    M2MServiceUtil.postInit(context);
				// Passes the server's status code through with the message "SUCCESS".
				M2MServiceUtil.callBack_onM2MServiceConfig(context, pubUpdateResult, result.status.result, "SUCCESS");
			}
			else if (result.status.result < 0)
			{
				config = M2MSvcConfig.instance(params.context);
				config.onInitFailed(context);
				// Uses the server's own error message for the callback.
				M2MServiceUtil.callBack_onM2MServiceConfig(context, pubUpdateResult, result.status.result, result.error.message);
			}
		}

		@Override
		public void onError(HttpResponse response, Request params)
		{
			super.onError(response, params);

			M2MSvcConfig config = M2MSvcConfig.instance(State.singleton().getContext());
    		config.onInitFailed(State.singleton().getContext());
			// Reports a fixed code of -2 for HTTP-level failures, separate from any status the
			// server might send.
			M2MServiceUtil.callBack_onM2MServiceConfig(context, pubUpdateResult, -2, "ERR_GENERICHTTP");
		}

		@Override
		public void onException(Exception exception, Request params)
		{
			super.onException(exception, params);

			M2MSvcConfig config = M2MSvcConfig.instance(State.singleton().getContext());
    		config.onInitFailed(State.singleton().getContext());
			// getMessage() can be null, and that null is passed on as the callback message.
			M2MServiceUtil.callBack_onM2MServiceConfig(context, pubUpdateResult, -2, exception.getMessage());

		}
	}
}
