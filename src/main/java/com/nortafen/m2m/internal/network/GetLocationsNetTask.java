/*
 * Asks the service for locations near a position and parses the reply into CP_Location objects.
 * buildHttpRequest posts the instance id and signature, the latitude, longitude and accuracy, a
 * client timestamp, and a push token and keywords when present. The Result constructor reads
 * data.locations from the reply and keeps each entry that has the four keys it needs. Latitude,
 * longitude and accuracy are public fields that the caller sets after constructing the Request.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.data.CP_Location;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

public class GetLocationsNetTask extends NetworkTask<GetLocationsNetTask.Request, GetLocationsNetTask.Result> {
    private static final String LOG_TAG = "vendor." + GetLocationsNetTask.class.getSimpleName();

    @Override
    protected HttpRequest buildHttpRequest() {
        HttpPost request = new HttpPost("https://api.vendor.example/location/loc");
        List<NameValuePair> postParameters = new LinkedList<NameValuePair>();

        // inst_id
        postParameters.add(new BasicNameValuePair("inst_id", requestParams.instanceId));

        // inst_sign
        postParameters.add(new BasicNameValuePair("inst_sign", requestParams.instanceIdSignature));
        // Double.toString gives the shortest form that reads back exactly. So 40.5 is sent as
        // "40.5", an unset field as "0.0", and 0.0005 as "5.0E-4".
        postParameters.add(new BasicNameValuePair("lat", Double.toString(requestParams.latitude)));
        postParameters.add(new BasicNameValuePair("lon", Double.toString(requestParams.longitude)));
        postParameters.add(new BasicNameValuePair("accuracy", Double.toString(requestParams.accuracy)));

        // client_timestamp
        postParameters.add(new BasicNameValuePair("client_timestamp", String.valueOf(new Date().getTime() / 1000)));

        // push_token (optional)
        if (requestParams.pushToken != null) {
            postParameters.add(new BasicNameValuePair("push_token", requestParams.pushToken));
        }
        // Like push_token, keywords is left out when null.
        if (requestParams.keywords != null) {
            postParameters.add(new BasicNameValuePair("keywords", requestParams.keywords));
        }
        postParameters.add(new BasicNameValuePair("m2m_rels", "225"));

        try {
            request.setEntity(new UrlEncodedFormEntity(postParameters));
        } catch (UnsupportedEncodingException e) {
            // This error is logged under the literal tag "EXCEPTION" rather than LOG_TAG.
            Log.e("EXCEPTION", "Exception:", e);
        }

        return request;
    }

    @Override
    protected Result onResponseSuccess(HttpResponse response) throws NetworkTask.Exception {
        JSONObject json = readAllAsJSON(response);
        try {
            final Result result = new GetLocationsNetTask.Result(requestParams.context, json);
            // Logged only after the Result constructor has finished parsing the reply.
            Log.v(LOG_TAG, " Locations request for Geofence was successful");
            return result;
        }
        catch (java.lang.Exception e) {
            throw new NetworkTask.Exception(e);
        }
    }


    public GetLocationsNetTask(GetLocationsNetTask.Request requestParams) {
        super(requestParams);
    }

    public static class Request extends NetworkTask.Request {
        public String instanceId;
        public String instanceIdSignature;

        /**
         * These stay 0.0 unless the caller assigns them, because the constructor takes only the
         * context and the identity strings.
         */
        public double latitude;
        public double longitude;
        public double accuracy;


        public Request(Context context, String instanceId, String instanceIdSignature) {
            super(context);
            this.context = context;
            this.instanceId = instanceId;
            this.instanceIdSignature = instanceIdSignature;
        }
    }

    public static class Result extends NetworkTask.Result {
        /**
         * Filled in reply order. Entries missing a required key are skipped, so the list can be
         * shorter than the reply's array.
         */
        public List<CP_Location> top_locations;

        public Result(Context context, JSONObject json) throws ActionHandlerFactoryException {
            super(context, json);
            top_locations = new ArrayList<CP_Location>();

            // optJSONObject returns null when data is absent or is not a JSON object.
            JSONObject data = json.optJSONObject("data");

            boolean has = data.has("locations");
            try {
                if (has) {
                    JSONArray locationsArr = data.getJSONArray("locations");

                    for (int i = 0; i < locationsArr.length(); i += 1) {
                        JSONObject obj = locationsArr.getJSONObject(i);
                        // Entries without location_id, chain_name, lat or lon are skipped.
                        if (obj.has("location_id") && obj.has("chain_name") && obj.has("lat") && obj.has("lon")) {
                            CP_Location loc = new CP_Location();
                            // getString also turns a numeric lat such as 40.5 into "40.5". Each
                            // value is applied to loc through the CP_Location.Field constant of
                            // the same name.
                            CP_Location.Field.valueOf("location_id").apply(obj.getString("location_id"), loc);
                            CP_Location.Field.valueOf("chain_name").apply(obj.getString("chain_name"), loc);
                            CP_Location.Field.valueOf("lat").apply(obj.getString("lat"), loc);
                            CP_Location.Field.valueOf("lon").apply(obj.getString("lon"), loc);
                            top_locations.add(loc);
                        }
                    }
                }

            } catch (JSONException e) {
                // A JSONException stops parsing but keeps the locations already added, and the
                // constructor still completes; only the stack trace is printed.
                e.printStackTrace();
            }
        }
    }
}
