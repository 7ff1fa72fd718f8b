package com.nortafen.m2m.internal.network;

// SHELL (issue 4)
public class LocationNotifyExitNetTask extends LocationNotifyNetTask {
    public LocationNotifyExitNetTask(Request request) {
        super(request);
    }
}
