/*
 * Posts a QA record that the beacon consumer service moved from one state to another, tagged with
 * the device uuid and the stored instance id and signature. Request captures all values when it is
 * constructed, buildHttpRequest form-encodes them, and onResponseSuccess parses the reply into a
 * Result that adds nothing to the base result fields.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.internal.IBeaconConsumerService;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;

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

public class QaStateChangeNetTask extends NetworkTask<QaStateChangeNetTask.Request, QaStateChangeNetTask.Result>
{
	private static final String LOG_TAG = "inmarket." + QaStateChangeNetTask.class.getSimpleName();
	
    public QaStateChangeNetTask(Request requestParams)
	{   
		super(requestParams);
	}
	
	
	@Override
	protected boolean isDebugWanted()
	{
		return false;
	}

    @Override
	protected HttpRequest buildHttpRequest()
	{
		HttpPost request = new HttpPost("https://api.m2m-service.example/qa/state-change");

		List<NameValuePair> postParameters = new LinkedList<NameValuePair>();

        // Appending "" turns a null value into the text "null", so every key is always present;
        // the two states are sent through their toString().
        postParameters.add(new BasicNameValuePair("uuid", requestParams.uuid +""));
		postParameters.add(new BasicNameValuePair("inst_id", requestParams.instanceId+""));
		postParameters.add(new BasicNameValuePair("inst_sign", requestParams.instanceIdSignature +""));
		
		postParameters.add(new BasicNameValuePair("newState", requestParams.newState+""));
		postParameters.add(new BasicNameValuePair("lastState", requestParams.lastState+""));

		// The inherited pushToken is sent only when non-null.
		if (requestParams.pushToken != null)
			postParameters.add(new BasicNameValuePair("push_token", requestParams.pushToken));
		
		// Logs the full parameter list, including the signature, at verbose level before encoding.
		Log.v(LOG_TAG, "QaStateChangeNetTask Parms - "+ postParameters);
		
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
			return new Result(requestParams.context, json);
		}
		catch (java.lang.Exception ex)
		{   
			throw new Exception(ex);
		}
	}

	public static class Request extends NetworkTask.Request
	{
		public String instanceId;
		public String instanceIdSignature;
        public String uuid;
        public IBeaconConsumerService.State lastState;
        public IBeaconConsumerService.State newState;

        public Request(Context context, String instId, String instIdSign, IBeaconConsumerService.State lastEnterState, IBeaconConsumerService.State newEnterState)
		{
			super(context);
			instanceId = instId;
			instanceIdSignature = instIdSign;

            lastState = lastEnterState;
            newState = newEnterState;
            // The uuid is read once here, so a later change in State does not affect a request
            // that has already been built.
            uuid = State.singleton().getDeviceUuid();
		}
	}

	public static class Result extends NetworkTask.Result
	{
		public Result(Context context, JSONObject resultBody) throws JSONException
		{
			super(context, resultBody);
		}
	}

}
