package com.nortafen.m2m.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortafen.geofencing.locations.IMLocation;

// SHELL (issue 4)
public class GeofencingBroadcastReceiver extends BroadcastReceiver {
    private static volatile boolean shouldSendNotifyExit = false;

    /** Set once a /location/notify or /i-beacon/notify succeeded; an exit is sent only then. */
    public static void setShouldSendNotifyExit(boolean value) {
        shouldSendNotifyExit = value;
    }

    public static boolean getShouldSendNotifyExit() {
        return shouldSendNotifyExit;
    }

    public static void initiateLocationsFetch(Context context, IMLocation location) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
