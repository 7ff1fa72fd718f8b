package com.nortafen.m2m.internal.network;

import android.content.Context;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

// SHELL (issue 3)
public class ImpressionTrackingNetTask extends NetworkTask<ImpressionTrackingNetTask.Request, NetworkTask.Result> {
    public ImpressionTrackingNetTask(Request request) {
        super(request);
    }

    protected HttpRequest buildHttpRequest() {
        return null;
    }

    protected NetworkTask.Result onResponseSuccess(HttpResponse response) {
        return null;
    }

    public static class Request extends NetworkTask.Request {
        public Request(Context context, String url) {
            super(context);
        }
    }
}
