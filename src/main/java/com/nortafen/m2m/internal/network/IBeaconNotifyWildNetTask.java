package com.nortafen.m2m.internal.network;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.data.IBeacon;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends to "/i-beacon/notify-wild" only after a location fix arrives, so lat and lon carry real
 * coordinates rather than 0.
 */
public class IBeaconNotifyWildNetTask extends IBeaconNotifyNetTask {

    private static final String LOG_TAG = "vendor." + IBeaconNotifyWildNetTask.class.getSimpleName();

    public IBeaconNotifyWildNetTask(IBeaconNotifyNetTask.Request request) {
        super(request);
        this.setApiEndPoint("/i-beacon/notify-wild");
    }

    /** How long to wait for the fix before giving up without sending. */
    private static final long LOCATION_FIX_TIMEOUT_MILLIS = 60000L;

    /**
     * Blocks the calling thread until a listener callback or the timeout quits the fix thread's
     * looper. With no location service or no enabled provider, nothing is sent and run returns at
     * once. Whenever nothing is sent, the task's slot in ExecutorUtil is freed for the next one.
     */
    public void run() {

        // obtains a single location fix first, then sends the request with it. The fix is awaited
        // on a thread of its own: pool threads are reused, and a looper that has quit can't loop
        // again.
        HandlerThread fixThread = new HandlerThread(LOG_TAG);
        fixThread.start();
        final Looper looper = fixThread.getLooper();

        final LocationManager locationManager = (LocationManager) this.requestParams.context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            // Passing true limits the choice to enabled providers.
            String provider = locationManager.getBestProvider(criteria, true);

            if (provider != null) {
                final LocationListener listener = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        Log.v("vendor.FERALBEACON", "IBeaconNotifyWildNetTask LocationListener::onLocationChanged()");
                        requestParams.latitude = location.getLatitude();
                        requestParams.longitude = location.getLongitude();
                        try {
                            IBeaconNotifyWildNetTask.super.run();
                        } finally {
                            // Quits in finally so the loop ends even when sending throws.
                            looper.quitSafely();
                        }
                    }
                    // Status or provider changes end the loop without sending anything.
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        Log.v("vendor.FERALBEACON", "IBeaconNotifyWildNetTask LocationListener::onStatusChanged()");
                        looper.quitSafely();
                    }
                    public void onProviderEnabled(String provider) {
                        Log.v("vendor.FERALBEACON", "IBeaconNotifyWildNetTask LocationListener::onProviderEnabled()");
                        looper.quitSafely();
                    }

                    public void onProviderDisabled(String provider) {
                        Log.v("vendor.FERALBEACON", "IBeaconNotifyWildNetTask LocationListener::onProviderDisabled()");
                        looper.quitSafely();
                    }
                };
                locationManager.requestSingleUpdate(provider, listener, looper);
                new Handler(looper).postDelayed(new Runnable() {
                    public void run() {
                        locationManager.removeUpdates(listener);
                        looper.quitSafely();
                    }
                }, LOCATION_FIX_TIMEOUT_MILLIS);

                try {
                    fixThread.join();
                } catch (InterruptedException e) {
                    locationManager.removeUpdates(listener);
                }
            }
        }
        looper.quitSafely();
        if (isActive()) {
            ExecutorUtil.taskCompleted(getClass());
        }
    }

    @Override
    protected void extendKeyPrefix(List<NameValuePair> postData, StringBuilder keyPrefix, IBeacon current) {
        // The MAC becomes an extra key segment, e.g. "ibeacon[U][5][7][M][tx]", so beacons sharing
        // UUID, major and minor get separate keys.
        keyPrefix.append('[').append(current.getMacAddress()).append(']');
    }

    @Override
    protected void extendPostParameters(List<NameValuePair> postData, String prefix, IBeacon current) {
        String key = prefix + "[tx]";
        postData.add(new BasicNameValuePair(key, String.valueOf(current.getTxPower())));
        key = prefix + "[mac]";
        postData.add(new BasicNameValuePair(key, String.valueOf(current.getMacAddress())));
    }
}
