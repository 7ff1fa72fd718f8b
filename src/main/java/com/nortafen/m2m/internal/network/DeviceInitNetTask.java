/*
 * Registers a device installation with the service by posting a URL-encoded form. The form holds
 * the instance id and its signature, plus a push token and keywords when they are not null. The
 * URL is the fixed host followed by apiEndPoint, which is a public field, so a caller can change
 * the path before the request is built.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.internal.Log;

import java.io.UnsupportedEncodingException;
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

public class DeviceInitNetTask extends NetworkTask<DeviceInitNetTask.Request, DeviceInitNetTask.Result> {
    private static final String LOG_TAG = "vendor." + DeviceInitNetTask.class.getSimpleName();

    public String apiEndPoint = "/device/init";

    @Override
    protected HttpRequest buildHttpRequest() {
        HttpPost request = new HttpPost("https://api.vendor.example" + apiEndPoint);
        List<NameValuePair> postParameters = new LinkedList<NameValuePair>();

        // inst_id
        postParameters.add(new BasicNameValuePair("inst_id", requestParams.instanceId));

        // inst_sign
        postParameters.add(new BasicNameValuePair("inst_sign", requestParams.instanceIdSignature));

        // push_token (optional)
        if (requestParams.pushToken != null) {
            // This field is filled from the pushToken argument of the Request constructor. Passing
            // null there leaves the key out of the form.
            postParameters.add(new BasicNameValuePair("push_token", requestParams.pushToken));
        }

        // keywords
        if (requestParams.keywords != null) {
            // Left out of the form when keywords is null.
            postParameters.add(new BasicNameValuePair("keywords", requestParams.keywords));
        }

        postParameters.add(new BasicNameValuePair("m2m_rels", "225"));

        try {
            // If building the entity throws, the error is only logged and the request is returned
            // without a body.
            request.setEntity(new UrlEncodedFormEntity(postParameters));
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Exception:", e);
        }

        return request;
    }

    @Override
    protected Result onResponseSuccess(HttpResponse response) throws NetworkTask.Exception {
        return null;
    }

    public DeviceInitNetTask(Request requestParams) {
        super(requestParams);
    }

    public static class Request extends NetworkTask.Request {
        public String instanceId;
        public String instanceIdSignature;
        public String pushToken;

        /**
         * All three strings are stored as given, with no checks. Pass null for pushToken to leave
         * it out of the request.
         */
        public Request(Context context, String instanceId, String instanceIdSignature, String pushToken) {
            super(context);
            this.instanceId = instanceId;
            this.instanceIdSignature = instanceIdSignature;
            this.pushToken = pushToken;
        }
    }

    public static class Result extends NetworkTask.Result {
        public Result(Context context, JSONObject json)
                throws JSONException {
            super(context, json);
        }
    }
}
