package com.nortafen.android.zacbrownband;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the M2M SDK alive: each start re-initialises it, and the system restarts the service.
 */
public class KeepAliveService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MainActivity.reInitM2MSDK(this);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
