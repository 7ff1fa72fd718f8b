/*
 * Drives periodic location fixes for geofencing. startService creates one instance, held in the
 * static running field, registers a last-fix listener and an IMLocationNotifier with the GPS
 * provider, and posts a request that reschedules itself on the main looper. Each run chooses the
 * mode from how close the last fix is to a stored store, requests a fix, and waits the matching
 * interval. startService, stopService and each run lock the class, so a run never overlaps a start
 * or a stop.
 */
package com.nortafen.geofencing.locations;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.geofencing.Config;
import com.nortafen.geofencing.Util;
import com.nortafen.geofencing.locations.impl.GPSLocationFixProvider;
import com.nortafen.m2m.internal.data.CP_Location;

/**
 * Keeps geofencing fixes coming: once started, asks GPSLocationFixProvider for a fix at once and
 * then every Config.sleepSeconds (Config.highAccurSleepSeconds in HIGH_ACCURACY mode), and hands
 * each fix to an IMLocationNotifier.
 */
public class LocationFixService {
    private static final String LOG_TAG = "inmarket." + LocationFixService.class.getSimpleName();
    // The started service, null while stopped.
    private static LocationFixService running;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GPSLocationFixProvider provider;
    private final IMLocationNotifier notifier;
    /**
     * volatile because the provider's callback writes it while getCurrentMode may read it on
     * another thread; it is null before the first fix.
     */
    private volatile IMLocation lastFix;

    private final IMLocationChangeListener lastFixListener = new IMLocationChangeListener() {
        @Override
        public void onLocationChange(IMLocation location) {
            lastFix = location;
        }
    };

    private final Runnable requestFix = new Runnable() {
        @Override
        public void run() {
            synchronized (LocationFixService.class) {
                // A run queued before stopService, or belonging to a replaced instance, sees that
                // running has changed and returns without reposting, which ends its loop.
                if (running != LocationFixService.this) {
                    return;
                }
                IMLocationFixProvider.Mode mode = getCurrentMode(context);
                provider.requestLocation(mode);
                Config cfg = Config.load(context);
                int sleepSeconds = IMLocationFixProvider.Mode.HIGH_ACCURACY == mode ? cfg.highAccurSleepSeconds : cfg.sleepSeconds;
                // Example: in HIGH_ACCURACY mode with highAccurSleepSeconds of 300, the next run
                // is posted 300000 ms later; multiplying by 1000L keeps the product a long.
                handler.postDelayed(this, sleepSeconds * 1000L);
            }
        }
    };

    private LocationFixService(Context inContext) {
        context = inContext;
        notifier = new IMLocationNotifier(inContext);
        // Requests made while Play services connects are dropped, so ask again once connected.
        provider = GPSLocationFixProvider.singleton(inContext, new GPSLocationFixProvider.ConnectStatusHandler() {
            @Override
            public void onConnectStatusChange(GPSLocationFixProvider.ConnectStatus inConnectStatus) {
                if (GPSLocationFixProvider.ConnectStatus.CONNECTED == inConnectStatus) {
                    provider.requestLocation(getCurrentMode(context));
                }
            }
        });
    }

    /**
     * Does nothing while already started.
     */
    public static synchronized void startService(Context context) {
        if (null != running) {
            return;
        }
        Util.Log(LOG_TAG, "Starting location fixes");
        running = new LocationFixService(context.getApplicationContext());
        running.provider.registerListener(running.lastFixListener);
        running.provider.registerListener(running.notifier);
        running.provider.onStart(getCurrentMode(running.context));
        // The first run is posted, not called, so it happens on the main looper once startService
        // has released the class lock.
        running.handler.post(running.requestFix);
    }

    public static synchronized void stopService() {
        if (null == running) {
            return;
        }
        Util.Log(LOG_TAG, "Stopping location fixes");
        // Removing the queued run stops the loop; a run already waiting for the lock is caught by
        // its running check.
        running.handler.removeCallbacks(running.requestFix);
        running.provider.unregisterListener(running.notifier);
        running.provider.unregisterListener(running.lastFixListener);
        running.provider.onStop();
        running = null;
    }

    /**
     * HIGH_ACCURACY when the last fix was within Config.highAccurThresh of a stored store location,
     * otherwise (also before any fix, or while stopped) BALANCED.
     */
    public static IMLocationFixProvider.Mode getCurrentMode(Context context) {
        // running is copied once, so a concurrent stopService cannot null it between the check and
        // the read.
        LocationFixService service = running;
        IMLocation fix = null == service ? null : service.lastFix;
        IMLocationNotifier.StoreLocations stored = IMLocationNotifier.readStoreLocations(context);
        if (null != fix && null != stored) {
            int highAccurThresh = Config.load(context).highAccurThresh;
            for (CP_Location loc : stored.locations) {
                // The first store within the threshold wins, not the nearest: with a 200 m
                // threshold and stores at 900 m then 150 m, the second one returns HIGH_ACCURACY.
                if (IMLocationNotifier.distance(fix, loc.lat, loc.lon) <= highAccurThresh) {
                    return IMLocationFixProvider.Mode.HIGH_ACCURACY;
                }
            }
        }
        return IMLocationFixProvider.Mode.BALANCED;
    }
}
