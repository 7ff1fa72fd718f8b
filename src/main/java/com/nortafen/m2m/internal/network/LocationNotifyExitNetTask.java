package com.nortafen.m2m.internal.network;

/**
 * A task which notifies the server that the device left a location.
 */
public class LocationNotifyExitNetTask extends LocationNotifyNetTask {
    public LocationNotifyExitNetTask(Request request) {
        super(request);
        setApiEndPoint("/location/notify-exit");
    }
}
