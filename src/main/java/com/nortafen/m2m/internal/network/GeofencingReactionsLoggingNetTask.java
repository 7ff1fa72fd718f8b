/*
 * Keeps a capped log of geofencing reactions in internal storage and uploads it in one request.
 * appendLog stores a reaction under the class's canonical name when the service config lists its
 * reaction type. buildHttpRequest reads the whole log, turns each entry into a JSON object in the
 * geofencing_reactions value, and records in originalCount how many entries it sent.
 * onResponseSuccess then removes that many entries from the front of the log. The static log
 * methods are synchronized on the class, so each read-and-write of the stored list runs without
 * another log method interleaving.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.geofencing.Util;
import com.nortafen.geofencing.locations.IMLocation;
import com.nortafen.geofencing.locations.IMLocationNotifier;
import com.nortafen.m2m.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofencingReactionsLoggingNetTask extends NetworkTask<GeofencingReactionsLoggingNetTask.Request, GeofencingReactionsLoggingNetTask.Result> {
    private static final String TAG = "vendor." + GeofencingReactionsLoggingNetTask.class.getSimpleName();
    private static final String LOG_NAME = GeofencingReactionsLoggingNetTask.class.getCanonicalName();

    /**
     * Written by buildHttpRequest and read by onResponseSuccess, so an instance must build its
     * request before its response is handled.
     */
    private int originalCount = 0;
    private static final boolean DEBUG = false;

    @Override
    protected boolean isDebugWanted() {
        return DEBUG;
    }

    @Override
    protected HttpRequest buildHttpRequest() {
        HttpPost request = new HttpPost("https://api.vendor.example/location/debug");
        List<NameValuePair> postParameters = new LinkedList<NameValuePair>();
        // readLog returns an empty list rather than null when nothing is stored, so the loop and
        // size call need no null check.
        ArrayList<IMLocation> reactionsLog = readLog(requestParams.context);
        JSONArray reactions = new JSONArray();
        Date now = new Date();

        originalCount = reactionsLog.size();

        for (IMLocation reaction : reactionsLog) {
            JSONObject json = new JSONObject();
            // The object is added to the array before it is filled. If a JSONException stops the
            // filling, the entry is still sent with only the keys set before the failure.
            reactions.put(json);
            Date notificationDate = new Date(reaction.getDate().getTime());
            try {
                // The instance id, signature and device UUID are repeated in every entry rather
                // than sent once for the whole upload.
                M2MSvcConfig config = M2MSvcConfig.instance(requestParams.context);
                json.put("inst_id", config.getInstanceId());
                json.put("inst_sign", config.getInstanceIdSignature());
                json.put("device_uuid", State.singleton().getDeviceUuid());
                // Integer division truncates, so 1234567 ms becomes 1234.
                json.put("timestamp", notificationDate.getTime() / 1000); // don't send out in milliseconds
                json.put("reaction", reaction.reaction.toString());
                json.put("userLat", reaction.userLatitude);
                json.put("userLon", reaction.userLongitude);
                // %f always gives six decimals, so 40.5 and -73.25 become "40.500000,-73.250000",
                // with a point as the decimal separator whatever the device's locale.
                json.put("userLatLon", String.format(Locale.US, "%f,%f", reaction.userLatitude, reaction.userLongitude));
                json.put("storeLat", reaction.latitude);
                json.put("storeLon", reaction.longitude);
                json.put("storeLatLon", String.format(Locale.US, "%f,%f", reaction.latitude, reaction.longitude));
                // A null accuracy or distance is passed to the conversion as 0.0 instead of being
                // left out.
                json.put("acc", Util.convertMetersToFeet(reaction.accuracy != null ? reaction.accuracy.doubleValue() : 0.0));
                json.put("dist", Util.convertMetersToFeet(reaction.distance != null ? reaction.distance.doubleValue() : 0.0));
                // The entry's data is a serialized CP_Location, and only its id is sent. The
                // location_id key is omitted when the entry has no data.
                if (reaction.getData() != null)
                    json.put("location_id", ((CP_Location)InternalStorageUtility.deserializeObject(reaction.getData())).id);
            } catch (JSONException e) {
                Log.e(TAG, "Exception in logging call", e);
            }
        }
        // All entries travel as one JSON array string, so an empty log still sends "[]".
        postParameters.add(new BasicNameValuePair("geofencing_reactions", reactions.toString()));

        postParameters.add(new BasicNameValuePair("m2m_rels", "225"));

        try {
            request.setEntity(new UrlEncodedFormEntity(postParameters));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception:", e);
        }

        return request;
    }

    @Override
    protected Result onResponseSuccess(HttpResponse response) throws NetworkTask.Exception {
        JSONObject json = readAllAsJSON(response);

        try {
            final Result result = new Result(requestParams.context, json);
            // The log is only cleared once the Result is built, so a failed response keeps the
            // entries for the next upload. Only the entries this request sent are removed, so
            // reactions appended after it was built stay for the next one.
            clearLog(originalCount, requestParams.context);
            return result;
        }
        catch (java.lang.Exception e) {
            throw new NetworkTask.Exception(e);
        }

    }

    public GeofencingReactionsLoggingNetTask(Request requestParams) {
        super(requestParams);
    }

    /**
     * Returns true only when the reaction was written. It returns false when the config has no
     * logged-reaction list, or when that list lacks this reaction's type.
     */
    public static synchronized boolean appendLog(IMLocation reaction, Context mContext) {
        boolean logged = false;
        M2MSvcConfig config = M2MSvcConfig.instance(mContext);
        List<IMLocationNotifier.Reaction> loggedReactions = config.getGeofencingLoggedReactions();
        if (loggedReactions != null && loggedReactions.contains(reaction.reaction)) {
            ArrayList<IMLocation> reactions = readLog(mContext);
            if (reactions == null) {
                reactions = new ArrayList<IMLocation>();
            }
            reactions.add(reaction);

            // Only hold a certain amount of events (don't let the log file grow too big).
            while (reactions.size() > 30) {
                reactions.remove(0);
            }

            // The whole list is written back synchronously, replacing the stored copy.
            InternalStorageUtility.writeSynchronous(mContext, reactions, LOG_NAME);
            logged = true;
        }

        return logged;
    }

    private static synchronized void clearLog(Context mContext) {
        mContext.getApplicationContext();
        InternalStorageUtility.writeSynchronous(mContext, new ArrayList<IMLocation>(), LOG_NAME);
    }

    private static synchronized void clearLog(int count, Context mContext) {
        mContext = mContext.getApplicationContext();
        ArrayList<IMLocation> reactions = readLog(mContext);
        // If the stored log holds fewer than count entries, it is written back unchanged. With 10
        // stored and count 4, the entries at positions 4 to 9 remain.
        if (reactions.size() >= count) {
            reactions = new ArrayList<IMLocation>(reactions.subList(count, reactions.size()));
        }
        InternalStorageUtility.writeSynchronous(mContext, reactions, LOG_NAME);
    }

    private static synchronized ArrayList<IMLocation> readLog(Context mContext) {
        mContext = mContext.getApplicationContext();
        // The stored object is cast to the ArrayList that appendLog and clearLog write. When
        // nothing is stored, an empty list is returned.
        ArrayList<IMLocation> reactionsLog = (ArrayList<IMLocation>) InternalStorageUtility.readSynchronous(mContext, LOG_NAME);
        if (reactionsLog == null) {
            reactionsLog = new ArrayList<IMLocation>();
        }
        return reactionsLog;
    }

    /**
     * Reads the stored log from storage on each call, so the count includes entries appended since
     * the last upload.
     */
    public static synchronized int countLog(Context mContext) {
        ArrayList<IMLocation> reactions = readLog(mContext);
        return reactions == null ? 0 : reactions.size();
    }

    public static class Request extends NetworkTask.Request {
        public Request(Context context) {
            super(context);
            this.context = context;
        }
    }

    public static class Result extends NetworkTask.Result {
        public Result(Context context, JSONObject json) throws ActionHandlerFactoryException {
            super(context, json);
        }
    }
}
