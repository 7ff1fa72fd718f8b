package com.nortafen.m2m.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortafen.geofencing.locations.IMLocation;

// SHELL (issue 4)
public class GeofencingBroadcastReceiver extends BroadcastReceiver {
    public static void setShouldSendNotifyExit(boolean value) {
    }

    public static void initiateLocationsFetch(Context context, IMLocation location) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
