/*
 * Reports one or more beacon sightings to the server in a single form-encoded POST. The Request
 * snapshots a collection of beacons. buildHttpRequest writes the shared instance fields and then,
 * for each beacon, a signal and an offset-adjusted timestamp under an ibeacon[uuid][major][minor]
 * key prefix. Two empty hooks, extendKeyPrefix and extendPostParameters, let subclasses such as
 * IBeaconNotifyWildNetTask lengthen the prefix and add fields, and setApiEndPoint lets them switch
 * to one of two allowed paths. A successful reply sets the exit-notification flag on
 * GeofencingBroadcastReceiver and is wrapped in a Result.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.geofence.GeofencingBroadcastReceiver;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class IBeaconNotifyNetTask extends NetworkTask<IBeaconNotifyNetTask.Request, IBeaconNotifyNetTask.Result> {

    public static class Request extends NetworkTask.Request {

        public String instanceId;
        public String instanceIdSignature;

        public double latitude;
        public double longitude;

        /**
         * Single beacon to report. The constructor never sets it, and when set it takes precedence
         * over ibeacons in buildHttpRequest.
         */
        public IBeacon beacon;
        public List<IBeacon> ibeacons;


        /**
         * The collection must not be null since it is iterated; an empty one yields a request with
         * no beacon fields.
         */
        public Request(Context context, String instanceId, String instanceIdSignature, Collection<IBeacon> ibeacons) {
            super(context);

            this.instanceId = instanceId;
            this.instanceIdSignature = instanceIdSignature;
            this.latitude = 0D;
            this.longitude = 0D;
            this.ibeacons = new LinkedList<IBeacon>();
            // Builds a new IBeacon from each entry into a list of its own, so later additions or
            // removals in the caller's collection don't change what is sent.
            for (IBeacon ib : ibeacons) {
                this.ibeacons.add(new IBeacon(ib));
            }
        }
    }

    public static class Result extends NetworkTask.Result {

        public Result(Context context, JSONObject body) throws JSONException {
            super(context, body);
        }
    }

    protected String apiEndPoint = "/i-beacon/notify";
    private static final String LOG_TAG = "vendor." + IBeaconNotifyNetTask.class.getSimpleName();

    public IBeaconNotifyNetTask(Request request) {
        super(request);
    }

    protected String getStartSuppDebugText() {
        return String.format("%d beacons", this.requestParams.ibeacons.size());
    }

    protected void setApiEndPoint(String value) {
        // Only the two listed paths are accepted; anything else, null included, throws before the
        // field changes.
        if (! ("/i-beacon/notify".equals(value) || "/i-beacon/notify-wild".equals(value))) {
            throw new UnsupportedOperationException("The end-point " + value + " is not supported by this " + this.getClass().getSimpleName() + ".");
        }
        apiEndPoint = value;
    }

    protected HttpRequest buildHttpRequest() {
        HttpPost post = new HttpPost("https://api.service.example" + apiEndPoint);

        List<NameValuePair> postData = new LinkedList<NameValuePair>();

        postData.add(new BasicNameValuePair("inst_id", requestParams.instanceId));
        postData.add(new BasicNameValuePair("inst_sign", requestParams.instanceIdSignature));
        postData.add(new BasicNameValuePair("lat", String.valueOf(requestParams.latitude)));
        postData.add(new BasicNameValuePair("lon", String.valueOf(requestParams.longitude)));
        postData.add(new BasicNameValuePair("m2m_rels", "225"));
        postData.add(new BasicNameValuePair("client_timestamp", String.valueOf((new Date()).getTime() / 1000)));

        if (requestParams.pushToken != null) {
            postData.add(new BasicNameValuePair("push_token", requestParams.pushToken));
        }

        if (requestParams.keywords != null) {
            postData.add(new BasicNameValuePair("keywords", requestParams.keywords));
        }

        // Exactly one source is used: beacon if it is set, otherwise every entry of ibeacons. If
        // both are null, only the shared fields are sent.
        if (requestParams.beacon != null) {
            StringBuilder keyPrefix = new StringBuilder();
            keyPrefix.append("ibeacon")
                    .append('[').append(requestParams.beacon.getProximityUuid()).append(']')
                    .append('[').append(requestParams.beacon.getMajor()).append(']')
                    .append('[').append(requestParams.beacon.getMinor()).append(']');

            // The hook runs before toString freezes the prefix, so whatever it appends becomes
            // part of every key below, including the ones added by extendPostParameters.
            this.extendKeyPrefix(postData, keyPrefix, requestParams.beacon);
            String prefix = keyPrefix.toString();

            // load last known server time offset if available
            M2MSvcConfig config = M2MSvcConfig.instance(requestParams.context);
            long serverTimeOffset = config.getServer_time_offset();

            String key = prefix + "[signal]";
            postData.add(new BasicNameValuePair(key, String.valueOf(requestParams.beacon.getRssi())));
            key = prefix + "[timestamp]";
            // -1 stands for no recorded sighting time, so the current time is sent. Either way the
            // value is whole seconds plus the stored offset, e.g. 7000400 ms with offset -5 gives
            // 7000 - 5 = 6995.
            if (requestParams.beacon.getTimestamp() == -1) {
                postData.add(new BasicNameValuePair(key, String.valueOf((System.currentTimeMillis() / 1000) + serverTimeOffset)));
            } else {
                // The sighting's time, in seconds plus the same offset.
                postData.add(new BasicNameValuePair(key, String.valueOf((requestParams.beacon.getTimestamp() / 1000) + serverTimeOffset)));
            }
            this.extendPostParameters(postData, prefix, requestParams.beacon);

        } else if (requestParams.ibeacons != null) {

            for (IBeacon current : requestParams.ibeacons) {

                StringBuilder keyPrefix = new StringBuilder();
                keyPrefix.append("ibeacon")
                        .append('[').append(current.getProximityUuid()).append(']')
                        .append('[').append(current.getMajor()).append(']')
                        .append('[').append(current.getMinor()).append(']');

                this.extendKeyPrefix(postData, keyPrefix, current);
                String prefix = keyPrefix.toString();

                // load last known server time offset if available
                M2MSvcConfig config = M2MSvcConfig.instance(requestParams.context);
                long serverTimeOffset = config.getServer_time_offset();

                String key = prefix + "[signal]";
                postData.add(new BasicNameValuePair(key, String.valueOf(current.getRssi())));
                key = prefix + "[timestamp]";
                if (current.getTimestamp() == -1) {
                    postData.add(new BasicNameValuePair(key, String.valueOf((System.currentTimeMillis() / 1000) + serverTimeOffset)));
                } else {
                    postData.add(new BasicNameValuePair(key, String.valueOf((current.getTimestamp() / 1000) + serverTimeOffset)));
                }
                // Keys for different beacons differ only in their prefix, so two entries with the
                // same UUID, major and minor produce repeated keys in the form body.
                this.extendPostParameters(postData, prefix, current);
            }
        }

        try {
            post.setEntity(new UrlEncodedFormEntity(postData));
        } catch (UnsupportedEncodingException uee) {
            Log.e(LOG_TAG, "Exception:", uee);
        }

        return post;
    }

    /**
     * Hook for subclasses to append segments to keyPrefix; it does nothing here, so keys end at
     * the minor.
     */
    protected void extendKeyPrefix(List<NameValuePair> postData, StringBuilder keyPrefix, IBeacon current) {
    }

    /**
     * Hook for subclasses to add per-beacon fields under the final prefix; it does nothing here.
     */
    protected void extendPostParameters(List<NameValuePair> postData, String prefix, IBeacon current) {
    }


    protected IBeaconNotifyNetTask.Result onResponseSuccess(HttpResponse response) throws NetworkTask.Exception {

        // The flag is set before the body is read, so it stays set even if reading or parsing the
        // reply then fails.
        GeofencingBroadcastReceiver.setShouldSendNotifyExit(true);

        JSONObject jo = readAllAsJSON(response);

        IBeaconNotifyNetTask.Result result = null;
        try {
            result = new IBeaconNotifyNetTask.Result(requestParams.context, jo);
        } catch (java.lang.Exception je) {
            throw new Exception(je);
        }

        Log.v(LOG_TAG, getClass().getSimpleName() + " request  was Successful ");

        return result;
    }

}
