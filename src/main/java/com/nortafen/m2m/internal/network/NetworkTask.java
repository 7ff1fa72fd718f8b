package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the M2M server: run() sends what buildHttpRequest() builds, hands a 2xx answer to
 * onResponseSuccess(), then tells the listeners how it went.
 */
public abstract class NetworkTask<Req extends NetworkTask.Request, Res extends NetworkTask.Result> implements Runnable {
	private static final String TAG = "inmarket." + NetworkTask.class.getSimpleName();

	/**
	 * When this system property is set (e.g. http://127.0.0.1:8089), every request goes to that
	 * host instead, keeping its path.
	 */
	public static final String SERVER_PROPERTY = "m2m.server";

	public static enum Progress {
		PENDING, RUNNING, FINISHED
	}

	protected Req requestParams;
	private volatile Progress status = Progress.PENDING;
	private final List<Listener<Req, Res>> listeners = new CopyOnWriteArrayList<Listener<Req, Res>>();

	public NetworkTask(Req requestParams) {
		this.requestParams = requestParams;
	}

	protected abstract HttpRequest buildHttpRequest();

	protected abstract Res onResponseSuccess(HttpResponse response) throws Exception;

	/**
	 * Whether run() logs the request and its answer.
	 */
	protected boolean isDebugWanted() {
		return Log.isLoggable(TAG, Log.VERBOSE);
	}

	public Progress getStatus() {
		return status;
	}

	public boolean isActive() {
		return status != Progress.FINISHED;
	}

	public void addListener(Listener<Req, Res> listener) {
		listeners.add(listener);
	}

	public void run() {
		status = Progress.RUNNING;
		CloseableHttpClient client = HttpClients.createDefault();
		HttpResponse response = null;
		Res result = null;
		boolean succeeded = false;
		Exception failure = null;
		try {
			HttpRequest request = buildHttpRequest();
			String server = System.getProperty(SERVER_PROPERTY);
			if (isDebugWanted()) {
				Log.v(TAG, getClass().getSimpleName() + " sending " + request.getRequestLine());
			}
			if (server != null && !server.isEmpty()) {
				response = client.execute(HttpHost.create(server), request);
			} else {
				response = client.execute((HttpUriRequest) request);
			}
			storeServerTimeOffset(response);
			int code = response.getStatusLine().getStatusCode();
			if (code >= 200 && code < 300) {
				// The answer's actions may start a task of this kind, so the request is over first.
				finish();
				result = onResponseSuccess(response);
				succeeded = true;
			}
		} catch (Exception e) {
			failure = e;
		} catch (java.lang.Exception e) {
			failure = new Exception(e);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				Log.w(TAG, "Unable to close the HTTP client", e);
			}
			// The request is over before the listeners hear of it, so they may start the next
			// task of this kind.
			finish();
		}
		for (Listener<Req, Res> listener : listeners) {
			if (failure != null) {
				listener.onException(failure, requestParams);
			} else if (succeeded) {
				listener.onSuccess(response, requestParams, result);
			} else {
				listener.onError(response, requestParams);
			}
		}
	}

	/**
	 * Frees this task's slot once; a later call would free the slot of the next task of its kind.
	 */
	private void finish() {
		if (status != Progress.FINISHED) {
			status = Progress.FINISHED;
			ExecutorUtil.taskCompleted(getClass());
		}
	}

	/**
	 * Keeps the difference between the server's clock (its Date header) and the device's.
	 */
	private void storeServerTimeOffset(HttpResponse response) {
		Header header = response.getFirstHeader("Date");
		Date serverDate = header == null ? null : DateUtils.parseDate(header.getValue());
		if (serverDate != null && requestParams.context != null) {
			M2MSvcConfig.instance(requestParams.context).setServer_time_offset(
					serverDate.getTime() / 1000 - System.currentTimeMillis() / 1000);
		}
	}

	protected JSONObject readAllAsJSON(HttpResponse response) throws Exception {
		try {
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (isDebugWanted()) {
				Log.v(TAG, getClass().getSimpleName() + " received " + body);
			}
			return new JSONObject(body);
		} catch (java.lang.Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * The fields every request carries: the push token and the publisher's keywords (as JSON).
	 */
	public static class Request {
		public Context context;
		public String pushToken;
		public String keywords;

		public Request(Context context) {
			this.context = context;
			this.pushToken = State.singleton().getPushToken(context);
			HashMap<String, String> keywordsMap = State.singleton().getM2mKeywords();
			if (keywordsMap != null && !keywordsMap.isEmpty()) {
				this.keywords = new JSONObject(keywordsMap).toString();
			}
		}
	}

	/**
	 * The parts every answer has: status.result, error.message and the actions to run.
	 */
	public static class Result {
		public final Status status;
		public final Error error;

		public Result(Context context, JSONObject json) throws ActionHandlerFactoryException {
			JSONObject statusJson = json.optJSONObject("status");
			status = new Status(statusJson == null ? 0 : statusJson.optInt("result"));
			JSONObject errorJson = json.optJSONObject("error");
			error = new Error(errorJson == null ? null : errorJson.optString("message", null));

			Object actions = json.opt("actions");
			if (actions != null) {
				replaceFields(actions, State.singleton().getActionHandlerReplacementFields());
				List<ActionHandler> handlers = ActionHandler.Type.factory(actions);
				ActionHandlerContext ahContext = new ActionHandlerContext().androidContext(context);
				for (ActionHandler handler : handlers) {
					ExecutorUtil.executeTask(handler.setContext(ahContext));
				}
			}
		}

		/**
		 * Overwrites the keys of each action that the replacement fields also name.
		 */
		private static void replaceFields(Object actions, JSONObject fields) throws ActionHandlerFactoryException {
			if (fields == null) {
				return;
			}
			try {
				JSONArray list = actions instanceof JSONArray ? (JSONArray) actions : new JSONArray().put(actions);
				for (int i = 0; i < list.length(); i++) {
					JSONObject action = list.optJSONObject(i);
					for (Iterator<String> keys = fields.keys(); action != null && keys.hasNext(); ) {
						String key = keys.next();
						if (action.has(key)) {
							action.put(key, fields.get(key));
						}
					}
				}
			} catch (JSONException e) {
				throw new ActionHandlerFactoryException(e);
			}
		}

		public static class Status {
			public final int result;

			public Status(int result) {
				this.result = result;
			}
		}

		public static class Error {
			public final String message;

			public Error(String message) {
				this.message = message;
			}
		}
	}

	/**
	 * Hears how a task went: onSuccess for a 2xx answer, onError for any other, onException when
	 * the request could not be sent or its answer could not be read.
	 */
	public static class Listener<Req extends Request, Res extends Result> {

		public void onSuccess(HttpResponse response, Req params, Res result) {
			Log.v(TAG, "Request succeeded");
		}

		public void onError(HttpResponse response, Req params) {
			Log.w(TAG, "Request failed: " + response.getStatusLine());
		}

		public void onException(Exception exception, Req params) {
			Log.e(TAG, "Request failed", exception);
		}
	}

	public static class Exception extends java.lang.Exception {

		public Exception(Throwable cause) {
			super(cause);
		}
	}
}
