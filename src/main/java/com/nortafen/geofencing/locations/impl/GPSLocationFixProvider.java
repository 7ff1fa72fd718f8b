/*
 * Gets a single location fix from Google Play Services' fused location provider and passes it to
 * registered listeners. One process-wide instance is built through singleton(), and onStart
 * connects its GoogleApiClient. The connection callbacks report status through the optional
 * ConnectStatusHandler. requestLocation registers broadcastReceiver and asks for one update
 * delivered as a broadcast PendingIntent. The receiver checks the package and signature, asks
 * again while the fix is less accurate than configured (within a timeout), then stores
 * lastLocation and runs each listener on a one-thread scheduler, waiting for them all.
 */
package com.nortafen.geofencing.locations.impl;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.nortafen.geofencing.Config;
import com.nortafen.geofencing.Util;
import com.nortafen.geofencing.locations.IMLocation;
import com.nortafen.geofencing.locations.IMLocationChangeListener;
import com.nortafen.geofencing.locations.IMLocationFixProvider;
import com.nortafen.geofencing.locations.LocationFixService;
import com.nortafen.m2m.internal.M2MServiceUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GPSLocationFixProvider implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, IMLocationFixProvider {
    /**
     * The shared instance, created by the first singleton() call and read by instance() and by
     * broadcastReceiver.
     */
    private static GPSLocationFixProvider sGPSLocationFixProvider;
    private final ScheduledExecutorService scheduler;
    private static String LOG_TAG = "inmarket." + GPSLocationFixProvider.class.getSimpleName();
    private GoogleApiClient mLocationClient;
    /**
     * Paired with FLAG_CANCEL_CURRENT, reusing this code makes each new request replace the
     * previous pending broadcast.
     */
    public static final int IM_LFP_REQUEST_LOCATION = 234534; // Request code for the location PendingIntent
    private Context context;
    private ConnectStatusHandler connectStatusHandler;
    /**
     * Guards waitingForConnect, which is set in onStart and cleared in onConnected, possibly on
     * different threads.
     */
    private Object waitingForConnectLock = new Object();
    private Boolean waitingForConnect = false;
    private ConnectStatus connectStatus = ConnectStatus.DISCONNECTED;
    /**
     * A copy-on-write set lets the receiver iterate while other threads register or unregister
     * listeners.
     */
    private Set<IMLocationChangeListener> locationChangeListeners;
    private IMLocation lastLocation;
    /**
     * Used both as the broadcast's action and as the receiver's filter, so the two always match.
     */
    public static final String IM_LFP_ACTION = GPSLocationFixProvider.class.getCanonicalName() + ".IM_LFP_ACTION";

    private GPSLocationFixProvider(Context inContext, ConnectStatusHandler inStatusHandler) {
        connectStatusHandler = inStatusHandler;
        mLocationClient = new GoogleApiClient.Builder(inContext).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        lastLocation = null;
        locationChangeListeners = new CopyOnWriteArraySet<IMLocationChangeListener>();
        context = inContext;
        // With one thread, listener callbacks run one after another in the order they were
        // scheduled.
        scheduler = Executors.newScheduledThreadPool(1);
    }

    /**
     * Only the first call's context builds the instance, and later contexts are ignored. A
     * non-null handler replaces the current one on every call, while null keeps the existing one.
     */
    public static synchronized GPSLocationFixProvider singleton(Context inContext, ConnectStatusHandler inStatusHandler) {
        if (null == sGPSLocationFixProvider) {
            sGPSLocationFixProvider = new GPSLocationFixProvider(inContext, inStatusHandler);
        } // End if()

        // Update the connection status handler if it was given.
        if (null != inStatusHandler) {
            sGPSLocationFixProvider.connectStatusHandler = inStatusHandler;
        }

        return sGPSLocationFixProvider;
    }

    /**
     * Returns null until singleton() has been called.
     */
    public static synchronized GPSLocationFixProvider instance() {
        return sGPSLocationFixProvider;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Clears the flag so requestLocation stops dropping requests.
        synchronized (this.waitingForConnectLock) {
            this.waitingForConnect = false;
        }

        Util.Log(LOG_TAG, "Google Play Services connected");
        updateConnectStatus(ConnectStatus.CONNECTED);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        updateConnectStatus(ConnectStatus.DISCONNECTED);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        updateConnectStatus(ConnectStatus.FAILED);
    }

    /**
     * onStart - Initialize Google Play Services
     * NOTE: there is a callback once this completes (onConnected).
     *
     * @param inMode Mode passed in to select a location resolution (unused here).
     */
    public void onStart(Mode inMode) {
        // If Play Services is unavailable, UNAVAILABLE is reported and connect() is not attempted.
        int checkStatCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (checkStatCode != ConnectionResult.SUCCESS) {
            Log.w(LOG_TAG, "Google Play Services not connected " + checkStatCode);
            updateConnectStatus(ConnectStatus.UNAVAILABLE);
        } else {
            synchronized (this.waitingForConnectLock) {
                // Set before connect() so that requests arriving before onConnected are dropped.
                this.waitingForConnect = true;
            }
            mLocationClient.connect();
        } // End if()
    }

    /**
     * onStop - Does nothing.
     */
    public void onStop() {
    }

    /**
     * requestLocation - Requests a location from Google play services.
     * One can listen for the IM_LFP_ACTION to receive the location object.
     *
     * @param inMode Mode passed to select a location resolution.
     */
    public void requestLocation(Mode inMode) {
        final int mode = decodeMode(inMode);

        synchronized (this.waitingForConnectLock) {
            // A dropped request produces no broadcast, so listeners get nothing for it.
            if (this.waitingForConnect) {
                return; // Silently ignore the location request.
            } // End if()
        }

        Intent intent = new Intent(IM_LFP_ACTION);
        // Limits delivery to this app; the receiver rejects intents whose package differs.
        intent.setPackage(context.getPackageName());
        // The signature added here is checked by validateIntentSignature in the receiver.
        M2MServiceUtil.addIntentSignature(context, intent);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IM_LFP_ACTION);

        // FLAG_ONE_SHOT lets the intent fire once, and FLAG_CANCEL_CURRENT cancels any earlier one
        // with the same request code.
        PendingIntent broadcastLocIntent = PendingIntent.getBroadcast(context, IM_LFP_REQUEST_LOCATION, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        // Register our location receiver.  Unregister first if already registered.
        LocationRequest locReq = new LocationRequest();
        // 30 feet is about 9.14 m. setNumUpdates(1) asks for a single fix per request.
        locReq.setSmallestDisplacement((float) Util.convertFeetToMeters(30.0))
                .setPriority(mode)
                .setNumUpdates(1);
        try {
            // Unregistering first avoids registering the receiver twice; IllegalArgumentException
            // means it was not registered.
            context.unregisterReceiver(broadcastReceiver);
        } // End try
        catch (IllegalArgumentException iae) { } // Ignore if already unregistered
        // The receiver is registered even when the client turns out not to be connected below, in
        // which case no update is requested.
        context.registerReceiver(broadcastReceiver, intentFilter);
        if(mLocationClient!=null){
            if(mLocationClient.isConnected()){
                // The fix arrives later through broadcastLocIntent. getLastLocation below is only
                // logged, never passed to listeners.
                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, locReq, broadcastLocIntent);
                if (LocationServices.FusedLocationApi.getLastLocation(mLocationClient)!=null)
                    Util. Log(LOG_TAG, "request last location : " + LocationServices.FusedLocationApi.getLastLocation(mLocationClient).getLatitude() + "," + LocationServices.FusedLocationApi.getLastLocation(mLocationClient).getLongitude() );
                else
                    Util. Log(LOG_TAG, "last Location is null ");
            }else{
                Util. Log(LOG_TAG, "locationClient is not connected" );
            }

        }else{
              Util. Log(LOG_TAG, "locationClient is null" );
        }

    }
    /**
     * Any mode other than HIGH_ACCURACY or BALANCED, including null, maps to 0.
     */
    private int decodeMode(Mode inMode) {
        if (Mode.HIGH_ACCURACY == inMode) {
            return LocationRequest.PRIORITY_HIGH_ACCURACY;
        } else if (Mode.BALANCED == inMode) {
            return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        } // End if()

        return 0;
    }

    /**
     * registerListener - Adds a listener notified of location changes.
     * @param inLocationChangeListener
     */
    public void registerListener(IMLocationChangeListener inLocationChangeListener) {
        // Only adds listeners that are not already present, so no listener is notified twice.
        if (!this.locationChangeListeners.contains(inLocationChangeListener))
            this.locationChangeListeners.add(inLocationChangeListener);
    }

    public void unregisterListener(IMLocationChangeListener inLocationChangeListener) {
        if (this.locationChangeListeners.contains(inLocationChangeListener))
            this.locationChangeListeners.remove(inLocationChangeListener);
    }

    /**
     * The status is stored even without a handler. The handler runs on the caller's thread, for
     * example the Play Services callback thread.
     */
    private void updateConnectStatus(ConnectStatus inConnectStatus) {
        connectStatus = inConnectStatus;

        if (null != connectStatusHandler) {
            connectStatusHandler.onConnectStatusChange(inConnectStatus);
        }
    }

    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Start time of the current search for an accurate enough fix; null means no search is in
        // progress.
        private Date firstRefreshSeekingDesiredAccuracy = null;

        @Override
        public void onReceive(Context ctx, Intent intent) {
            Log.d("BROADCASTS", String.format("GPSLocationFixProvider::onReceive() - receiving action %s, for package %s", intent.getAction(), intent.getPackage()));
            // Rejects broadcasts not addressed to this app's package.
            if (!ctx.getPackageName().equals(intent.getPackage())) {
                Log.w(LOG_TAG, String.format("Intent received did not match %s", ctx.getPackageName()));
                return;
            } // End if ()
            if (!M2MServiceUtil.validateIntentSignature(ctx, intent)) {
                Log.e(LOG_TAG, "Unable to validate intent signature");
                return;
            }

            try
            {
                // Unregisters before processing, so only one broadcast per request is handled; a
                // retry re-registers through requestLocation.
                ctx.unregisterReceiver(this);
            } // End try
            catch (Exception e)
            {
               Log.w(LOG_TAG, "GPSLocationFixProvider broadcastReceiver is not registered.");
            }

            // Reads the static instance rather than the enclosing object, and stops if none exists
            // yet.
            GPSLocationFixProvider provider = GPSLocationFixProvider.instance();
            if (null == provider) {
                Log.w(LOG_TAG, "GPSLocationFixProvider has not been instantiated yet.");
                return;
            } // End if()

            // Broadcasts without a location extra are ignored, and the receiver is already
            // unregistered by then.
            if (intent.getAction().equals(IM_LFP_ACTION) && intent.hasExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED)) {
                Location loc =(Location) intent.getExtras().get(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
                Config cfg = Config.load(ctx);

                // If the accuracy isn't satisfied and we haven't been trying for a sufficient amount of time, try again
                if (loc.getAccuracy() > cfg.desiredAccuracy) {
                    boolean keepTrying = false;

                    // Accuracy is compared against cfg.desiredAccuracy, and the timeout is in
                    // seconds. For example, with a 30 s timeout, a poor fix at t=0 starts the
                    // clock and retries, a poor fix at t=20 s retries again, and a poor fix at
                    // t=35 s is accepted.
                    if (null == firstRefreshSeekingDesiredAccuracy) {
                        firstRefreshSeekingDesiredAccuracy = new Date();
                        keepTrying = true;
                    } else if (firstRefreshSeekingDesiredAccuracy.getTime() + cfg.desiredAccuracyTimeout * 1000 > (new Date()).getTime()) {
                        keepTrying = true;
                    } // End if()

                    if (keepTrying) {
                        provider.requestLocation(LocationFixService.getCurrentMode(ctx));
                        return;
                    } // End if()
                } // End if()

                // Reset so the next search starts its own timeout.
                firstRefreshSeekingDesiredAccuracy = null;
                final IMLocation lastLocation = new IMLocation(loc);
                // Publishes the fix on the provider before listeners run.
                provider.lastLocation = lastLocation;

                // Notify our location listeners
                Set<ScheduledFuture> futures = new HashSet<ScheduledFuture>();
                for (final IMLocationChangeListener listener : provider.locationChangeListeners) {
                    // A zero delay queues each listener to run as soon as the scheduler thread is
                    // free.
                    futures.add(provider.scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLocationChange(lastLocation);
                        }
                    }, 0L, TimeUnit.MILLISECONDS));
                }
                Util.Log(LOG_TAG, "last location in Receiver: " + provider.lastLocation.userLatitude+","+provider.lastLocation.userLongitude );
                // Wait for listeners to finish reacting.
                try {
                    // Waits for every listener, so onReceive does not return until all of them
                    // finish. A listener's exception is printed, and the loop continues with the
                    // rest.
                    for (ScheduledFuture future: futures) {
                        try {
                            future.get();
                        } // End try
                        catch (ExecutionException ee) {
                            ee.printStackTrace(); // TODO: pipe this somewhere useful!
                        } // End catch()
                        catch (NullPointerException npe) {
                            // Ignored
                        } // End catch()
                    } // End for()
                } catch (InterruptedException e) {
                    // An interrupt stops waiting for the listeners that remain, though they may
                    // still run.
                    e.printStackTrace();
                } // End catch()
                futures.clear();
            } // End if()
        } // End onReceive()
    };

    /**
     * enum ConnectStatus - Connection states of Google Play Services.
     */
    public static enum ConnectStatus {
        CONNECTED,      // GPS connected
        DISCONNECTED,   // GPS disconnected
        UNAVAILABLE,    // Google Play Services not available
        FAILED          // onConnectionFailed() called
    } // End enum ConnectStatus

    /**
     * interface ConnectStatusHandler - Interface to register for connection status changes.
     *  Attach a ConnectStatusHandler to the singleton GPSLocationFixProvider's connectStatusHandler.
     */
    public interface ConnectStatusHandler {
        /**
         * Called synchronously from updateConnectStatus each time the status changes.
         */
        public void onConnectStatusChange(ConnectStatus inConnectStatus);
    }
} // End class GPSLocationFixProvider
