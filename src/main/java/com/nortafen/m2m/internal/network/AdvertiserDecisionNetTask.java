/*
 * Posts an ad-decision request as a URL-encoded form and wraps the JSON reply in a Result.
 * buildHttpRequest turns the fields of requestParams into form pairs, adds a client timestamp, and
 * adds keywords and a push token only when they are present. onResponseSuccess reads the reply and
 * first replaces the action-handler replacement fields held in the State singleton, then builds
 * the Result. requestParams is set by the constructor and read by both methods.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;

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
import org.json.JSONObject;

public class AdvertiserDecisionNetTask extends NetworkTask<AdvertiserDecisionNetTask.Request, AdvertiserDecisionNetTask.Result> {
    private static final String LOG_TAG = "vendor." + AdvertiserDecisionNetTask.class.getSimpleName();

    @Override
    protected HttpRequest buildHttpRequest() {
        HttpPost request = new HttpPost("https://api.vendor.example/advertiser/decision");
        // A LinkedList keeps insertion order, so the form body lists the pairs in the order they
        // are added below.
        List<NameValuePair> postParameters = new LinkedList<NameValuePair>();

        // inst_id
        postParameters.add(new BasicNameValuePair("inst_id", requestParams.instanceId));

        //inst_sign
        postParameters.add(new BasicNameValuePair("inst_sign", requestParams.instanceIdSignature));

        // impression_id
        postParameters.add(new BasicNameValuePair("impression_id", requestParams.impressionId));

        // ad_push
        postParameters.add(new BasicNameValuePair("ad_push", String.valueOf(requestParams.advertiserPush ? 1 : 0)));

        // Publisher push
        postParameters.add(new BasicNameValuePair("pub_push", String.valueOf(requestParams.publisherPush ? 1 : 0)));

        // Publisher link
        postParameters.add(new BasicNameValuePair("pub_link", String.valueOf(requestParams.publisherLink ? 1 : 0)));

        // EPOCH
        postParameters.add(new BasicNameValuePair("client_timestamp", String.valueOf(new Date().getTime() / 1000)));

        //set the JSON structures
        if (requestParams.jsonKeyWords != null) {
            // The keyword string is sent as it is; when jsonKeyWords is null the key is left out
            // rather than sent empty.
            postParameters.add(new BasicNameValuePair("keywords", requestParams.jsonKeyWords));
        }

        // push_token (optional)
        if (requestParams.pushToken != null) {
            // pushToken is not declared in this Request, so it is the field inherited from
            // NetworkTask.Request.
            postParameters.add(new BasicNameValuePair("push_token", requestParams.pushToken));
        }
        // The same m2m_rels value, 225, is sent by AdvertiserDecisionNetTask, DeviceInitNetTask,
        // DeviceLogEntryNetTask, GeofencingReactionsLoggingNetTask and GetLocationsNetTask.
        postParameters.add(new BasicNameValuePair("m2m_rels", "225"));

        try {
            // If building the entity throws, the error is only logged and the request is returned
            // with no form body set.
            request.setEntity(new UrlEncodedFormEntity(postParameters));
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Exception:", e);
        }

        return request;
    }

    @Override
    protected Result onResponseSuccess(HttpResponse response) throws NetworkTask.Exception {
        JSONObject json = readAllAsJSON(response);
        try {
            JSONObject data = json.optJSONObject("data");
            if ((data != null) && (data.has("fields"))) {
                // get returns the raw value. A fields value that is not a JSON object throws
                // ClassCastException here, and the catch below wraps it in NetworkTask.Exception.
                final JSONObject fields = (JSONObject)data.get("fields");
                if (fields != null) {
                    State.singleton().setActionHandlerReplacementFields(fields);
                }
                else {
                    State.singleton().setActionHandlerReplacementFields(null);
                }
            }
            else {
                // A reply without data, or with data but no fields, clears the replacement fields,
                // so values from an earlier decision are not kept.
                State.singleton().setActionHandlerReplacementFields(null);
            }
            // The Result holds the whole reply JSON, and its handlers list starts empty.
            return new Result(requestParams.context, json);
        }
        catch (java.lang.Exception e) {
            throw new NetworkTask.Exception(e);
        }
    }

    public AdvertiserDecisionNetTask(Request requestParams) {
        super(requestParams);
    }

    public static class Request extends NetworkTask.Request {
        public String instanceId;
        public String instanceIdSignature;
        public String impressionId;
        /**
         * The three flags go out as "1" for true and "0" for false.
         */
        public boolean advertiserPush;
        public boolean publisherPush;
        public boolean publisherLink;
        /**
         * Sent as the keywords value only when it is not null.
         */
        public String jsonKeyWords;

        public Request(Context context) {
            super(context);
        }
    }

    public static class Result extends NetworkTask.Result {
        public List<ActionHandler> handlers;

        public Result(Context context, JSONObject json) throws ActionHandlerFactoryException {
            super(context, json);
            handlers = new LinkedList<ActionHandler>();
        }
    }
}
