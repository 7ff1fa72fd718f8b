/*
 * Sends one GET to a tracking url through NetworkTask.run(), which handles the client, the status
 * and the listeners. The body is never read, and a 2xx answer hands listeners a null result, so
 * they learn only the status.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetches one tracking pixel url (a GET); the answer is an image, so it is not read.
 */
public class ImpressionTrackingNetTask extends NetworkTask<ImpressionTrackingNetTask.Request, NetworkTask.Result> {

    public ImpressionTrackingNetTask(Request request) {
        super(request);
    }

    @Override
    protected HttpRequest buildHttpRequest() {
        return new HttpGet(requestParams.url);
    }

    @Override
    protected NetworkTask.Result onResponseSuccess(HttpResponse response) {
        return null;
    }

    public static class Request extends NetworkTask.Request {
        public String url;

        public Request(Context context, String url) {
            // The base constructor also reads the push token and keywords from State.
            super(context);
            this.url = url;
        }
    }
}
