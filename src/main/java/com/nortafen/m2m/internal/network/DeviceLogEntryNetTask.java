/*
 * Sends one device log entry to the service as a form post. The form holds the instance id and
 * signature, an entry type such as the TYPE_ constants, a data string, and optional flags, push
 * token and keywords. The bit mask in flags decides which key carries the data and whether
 * file_log_only is added. The reply JSON is wrapped in a Result, and any failure while building it
 * is rethrown as NetworkTask.Exception.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DeviceLogEntryNetTask extends NetworkTask<DeviceLogEntryNetTask.Request, DeviceLogEntryNetTask.Result> {
    private static final String TAG = "vendor." + DeviceLogEntryNetTask.class.getSimpleName();

    public static final String TYPE_DID_ENTER_REGION = "region-entry";
    public static final String TYPE_DID_EXIT_REGION = "region-exit";
    public static final String TYPE_DID_FERAL_BEACONS_SEEN = "feral-beacons-seen";
    public static final String TYPE_BLE = "ble";
    public static final String TYPE_STATE_CHANGE = "state-change";

    public static final String DATA_BLE_UNOBTAINABLE = "unobtainable";
    public static final String DATA_BLE_RESTORED = "restored";
    /**
     * These are bits for Request.flags and can be combined with |. For example, FLAG_BIG_DATA |
     * FLAG_FILE_LOG_ONLY is 5 and turns on both behaviours.
     */
    public static final int FLAG_BIG_DATA = 1;
    public static final int FLAG_FILE_LOG_ONLY = 4;

    private static final boolean DEBUG = false;

    @Override
    protected boolean isDebugWanted() {
        // DEBUG is false, so the parameter dump in buildHttpRequest is skipped. Setting it true
        // logs every form pair, the instance signature included.
        return DEBUG;
    }

    @Override
    protected HttpRequest buildHttpRequest() {
        HttpPost request = new HttpPost("https://api.vendor.example/device-log/entry");
        List<NameValuePair> postParameters = new LinkedList<NameValuePair>();

        // inst_id
        postParameters.add(new BasicNameValuePair("inst_id", requestParams.instanceId));

        // inst_sign
        postParameters.add(new BasicNameValuePair("inst_sign", requestParams.instanceSignature));

        //type
        postParameters.add(new BasicNameValuePair("type", requestParams.type));

        //data
        if ((requestParams.flags & FLAG_BIG_DATA) != 0) {
            // With bit 1 set the data string goes under big_data instead of data, so exactly one
            // of the two keys is sent. Flags 1 gives big_data alone, and flags 4 gives data plus
            // file_log_only.
            postParameters.add(new BasicNameValuePair("big_data", requestParams.data));
        }
        else {
            postParameters.add(new BasicNameValuePair("data", requestParams.data));
        }

        // file_log_only (optional)
        if ((requestParams.flags & FLAG_FILE_LOG_ONLY) != 0) {
            // Sent as "1" only when bit 4 is set; otherwise the key is absent rather than sent as
            // 0.
            postParameters.add(new BasicNameValuePair("file_log_only", String.valueOf(1))); //flag
        }

        postParameters.add(new BasicNameValuePair("m2m_rels", "225"));

        // push_token (optional)
        if (requestParams.pushToken != null) {
            postParameters.add(new BasicNameValuePair("push_token", requestParams.pushToken));
        }

        // keywords (optional)
        if (requestParams.keywords != null) {
            postParameters.add(new BasicNameValuePair("keywords", requestParams.keywords));
        }

        // Without braces this if guards only the Log.v call. The entity is built whatever DEBUG
        // is.
        if (isDebugWanted())
            Log.v(TAG, "DeviceLogEntryNetTask Parms - " + postParameters);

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
            // Result adds nothing to NetworkTask.Result. Any exception from its constructor is
            // wrapped in NetworkTask.Exception.
            return new Result(requestParams.context, json);
        }
        catch (java.lang.Exception e) {
            throw new NetworkTask.Exception(e);
        }
    }

    public DeviceLogEntryNetTask(Request requestParams) {
        super(requestParams);
    }

    public static class Request extends NetworkTask.Request {
        public String instanceId;
        public String instanceSignature;
        public String type;
        public String data;
        public int flags;

        /**
         * flags is a bit mask of the FLAG_ values. Passing 0 sends the plain data key and no
         * file_log_only.
         */
        public Request(Context context, String instanceId, String instanceSignature, String type, String data, int flags) {
            super(context);
            this.context = context;
            this.instanceId = instanceId;
            this.instanceSignature = instanceSignature;
            this.type = type;
            this.data = data;
            this.flags = flags;
        }
    }

    public static class Result extends NetworkTask.Result {
        public Result(Context context, JSONObject json) throws ActionHandlerFactoryException {
            super(context, json);
        }
    }
}
