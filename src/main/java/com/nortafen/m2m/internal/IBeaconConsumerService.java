package com.nortafen.m2m.internal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// SHELL (issue 5)
public class IBeaconConsumerService extends Service {
    public enum State {
        STOPPED;

        public boolean isStarted() {
            return this != STOPPED;
        }
    }

    public static void startService(Context context) {
    }

    public static void stopService(Context context) {
    }

    public static State getState() {
        return State.STOPPED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
