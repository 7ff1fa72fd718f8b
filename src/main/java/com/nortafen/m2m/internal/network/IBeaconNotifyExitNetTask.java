/*
 * Builds and runs a single form-encoded POST telling the server that one beacon, or a whole
 * proximity UUID, has gone out of range. The Request carries the instance credentials, the
 * coordinates and the beacon. buildHttpRequest turns these into form fields and keys the beacon's
 * exit time under a bracketed prefix. The exit time is shifted by the server time offset stored in
 * M2MSvcConfig, and onResponseSuccess wraps the JSON reply in a Result.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.data.IBeacon;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A task which notifies the server that an i-Beacon got out of range.
 *
 */
public class IBeaconNotifyExitNetTask
        extends NetworkTask<IBeaconNotifyExitNetTask.Request, IBeaconNotifyExitNetTask.Result> {
    private static final String LOG_TAG =
            "vendor." + IBeaconNotifyExitNetTask.class.getSimpleName();

    public static class Request extends NetworkTask.Request {

        public String instanceId;
        public String instanceIdSignature;
        public double latitude;
        public double longitude;
        /**
         * The sighting to report; buildHttpRequest reads its UUID, major, minor and timestamp, so
         * it must not be null.
         */
        public IBeacon beacon;

        public Request(Context context, String instanceId, String instanceIdSignature, IBeacon ibeacon) {
            super(context);
            this.instanceId = instanceId;
            this.instanceIdSignature = instanceIdSignature;
            this.beacon = ibeacon;
            // Coordinates start at zero and are sent as "0.0" unless a caller sets them before the
            // request is built.
            this.latitude = 0D;
            this.longitude = 0D;
        }
    }

    public static class Result extends NetworkTask.Result {

        public Result(Context context, JSONObject body) throws JSONException {
            super(context, body);
        }
    }

    public IBeaconNotifyExitNetTask(Request request) {
        super(request);
    }

    protected String getStartSuppDebugText() {
        if (this.isJustUuid()) {
            return String.format("uuid:%s", requestParams.beacon.getProximityUuid());
        }
        return String.format("beacon:%s", requestParams.beacon.toString());
    }

    /**
     * Major and minor both -1 mark a UUID-only sighting; any other pair, even one with a single
     * field at -1, is reported as a full beacon.
     */
    private boolean isJustUuid() {
        return this.requestParams.beacon.getMajor() == -1 && this.requestParams.beacon.getMinor() == -1;
    }

    protected HttpRequest buildHttpRequest() {
        HttpPost post = new HttpPost("https://api.service.example/i-beacon/notify-exit");

        List<NameValuePair> postData = new LinkedList<NameValuePair>();
        postData.add(new BasicNameValuePair("m2m_rels", "225"));
        postData.add(new BasicNameValuePair("inst_id", requestParams.instanceId));
        postData.add(new BasicNameValuePair("inst_sign", requestParams.instanceIdSignature));
        postData.add(new BasicNameValuePair("lat", String.valueOf(requestParams.latitude)));
        postData.add(new BasicNameValuePair("lon", String.valueOf(requestParams.longitude)));
        // Device clock in whole seconds, with no server offset applied, unlike the beacon
        // timestamp added below.
        postData.add(new BasicNameValuePair("client_timestamp", String.valueOf((new Date()).getTime() / 1000)));

        if (requestParams.pushToken != null) {
            postData.add(new BasicNameValuePair("push_token", requestParams.pushToken));
        }
        if (requestParams.keywords != null) {
            postData.add(new BasicNameValuePair("keywords", requestParams.keywords));
        }

        StringBuilder keyPrefix = new StringBuilder();
        M2MSvcConfig config = M2MSvcConfig.instance(requestParams.context);
        long serverTimeOffset = config.getServer_time_offset();
        // Selects the key shape: a UUID-only sighting becomes uuids[U][timestamp], and a full one
        // becomes ibeacon[U][1][2][timestamp] for major 1 and minor 2.
        if (this.isJustUuid()) {
            keyPrefix.append("uuids[").append(this.requestParams.beacon.getProximityUuid()).append("]");
        } else {
            keyPrefix.append("ibeacon[").append(this.requestParams.beacon.getProximityUuid()).append("][").append(this.requestParams.beacon.getMajor()).append("][").append(this.requestParams.beacon.getMinor()).append("]");
        }
        String prefix = keyPrefix.toString();
        String key = prefix + "[timestamp]";
        IBeacon current = this.requestParams.beacon;
        // -1 means no sighting time was recorded, so the current time is used instead. Example: a
        // timestamp of 5000999 ms with offset 30 gives 5000 + 30 = 5030, since integer division
        // drops the milliseconds.
        if (current.getTimestamp() == -1) {
            postData.add(new BasicNameValuePair(key, String.valueOf((System.currentTimeMillis() / 1000) + serverTimeOffset)));
        } else {
            // The last sighting's time, in seconds plus the same offset.
            postData.add(new BasicNameValuePair(key, String.valueOf((current.getTimestamp() / 1000) + serverTimeOffset)));
        }

        try {
            post.setEntity(new UrlEncodedFormEntity(postData));
        } catch (UnsupportedEncodingException uee) {
            Log.e(LOG_TAG, "Exception:", uee);
        }

        return post;
    }


    protected IBeaconNotifyExitNetTask.Result onResponseSuccess(HttpResponse response) throws NetworkTask.Exception {

        JSONObject jo = readAllAsJSON(response);

        IBeaconNotifyExitNetTask.Result result = null;
        // Exception here resolves to the nested NetworkTask.Exception, hence the fully qualified
        // java.lang.Exception in the catch. Any failure building the Result, JSON or not, is
        // rethrown wrapped in it.
        try {
            result = new IBeaconNotifyExitNetTask.Result(requestParams.context, jo);
        } catch (java.lang.Exception je) {
            throw new Exception(je);
        }

        Log.v(LOG_TAG, getClass().getSimpleName() + " request  was Successful ");

        return result;
    }

}
