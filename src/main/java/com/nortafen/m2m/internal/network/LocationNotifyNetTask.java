/*
 * Sends the device's position for a location id to the server as a form-encoded POST, either to
 * the notify path or, after setApiEndPoint, to the notify-exit path. buildHttpRequest writes the
 * credentials, coordinates, accuracy and client time. It then calls appendAdditional, which
 * subclasses can override, and ends with the m2m_rels field. A successful reply sets the
 * exit-notification flag on GeofencingBroadcastReceiver and is wrapped in a Result.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.geofence.GeofencingBroadcastReceiver;
import com.nortafen.m2m.internal.Log;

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
 * A task which notifies the server about a location (entry or exit).
 *
 */
public class LocationNotifyNetTask
        extends NetworkTask<LocationNotifyNetTask.Request, LocationNotifyNetTask.Result> {
    private static final String LOG_TAG =
            "vendor." + LocationNotifyNetTask.class.getSimpleName();

    public static class Request extends NetworkTask.Request {

        public String instanceId;
        public String instanceIdSignature;
        public double latitude;
        public double longitude;
        /**
         * Not set by the constructor, so it stays 0.0 unless a caller assigns it.
         */
        public double accuracy;
        public String locationId;

        public Request(Context context, String instanceId, String instanceIdSignature, String locationId) {
            super(context);
            this.instanceId = instanceId;
            this.instanceIdSignature = instanceIdSignature;
            this.latitude = 0D;
            this.longitude = 0D;
            this.locationId = locationId;
        }
    }

    public static class Result extends NetworkTask.Result {

        public Result(Context context, JSONObject body) throws JSONException {
            super(context, body);
        }
    }

    /**
     * Path appended to the host; it defaults to the entry notification.
     */
    public String apiEndPoint = "/location/notify";

    public LocationNotifyNetTask(Request request) {
        super(request);
    }

    protected String getStartSuppDebugText() {
        return String.format("locId:%s", this.requestParams.locationId);
    }

    protected void setApiEndPoint(String value) {
        // Only the entry and exit paths are accepted; anything else, null included, throws and
        // leaves the current path unchanged.
        if (! ("/location/notify".equals(value) || "/location/notify-exit".equals(value))) {
            throw new UnsupportedOperationException("The end-point " + value + " is not supported by this task.");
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
        postData.add(new BasicNameValuePair("acc", String.valueOf(requestParams.accuracy)));
        // Device clock in whole seconds, with no server offset applied.
        postData.add(new BasicNameValuePair("client_timestamp", String.valueOf((new Date()).getTime() / 1000)));

        if (requestParams.pushToken != null) {
            postData.add(new BasicNameValuePair("push_token", requestParams.pushToken));
        }

        if (requestParams.keywords != null) {
            postData.add(new BasicNameValuePair("keywords", requestParams.keywords));
        }

        // Runs after the optional fields and before m2m_rels, so an override's fields land between
        // them. The default adds location_id with whatever locationId holds.
        this.appendAdditional(postData);

        postData.add(new BasicNameValuePair("m2m_rels", "225"));

        try {
            post.setEntity(new UrlEncodedFormEntity(postData));
        } catch (UnsupportedEncodingException uee) {
            Log.e(LOG_TAG, "Exception:", uee);
        }

        return post;
    }

    /**
     * Overriding this replaces the location_id field rather than adding to it, unless the override
     * calls super.
     */
    protected void appendAdditional(List<NameValuePair> postData) {
        postData.add(new BasicNameValuePair("location_id", requestParams.locationId));
    }

    protected LocationNotifyNetTask.Result onResponseSuccess(HttpResponse response) throws NetworkTask.Exception {

        // Set before the body is read, so the flag remains set even if parsing the reply fails.
        GeofencingBroadcastReceiver.setShouldSendNotifyExit(true);

        JSONObject jo = readAllAsJSON(response);

        LocationNotifyNetTask.Result result = null;
        // Failures building the Result are rethrown wrapped in NetworkTask.Exception, the nested
        // type that the bare name Exception resolves to here.
        try {
            result = new LocationNotifyNetTask.Result(requestParams.context, jo);
        } catch (java.lang.Exception je) {
            throw new Exception(je);
        }

        Log.v(LOG_TAG, getClass().getSimpleName() + " request was successful ");

        return result;
    }

}
