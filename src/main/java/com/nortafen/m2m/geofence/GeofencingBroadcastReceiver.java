/*
 * Turns each reaction that IMLocationNotifier broadcasts into server work. REFRESH records the fix
 * in State and starts a fetch of nearby store locations, retried a bounded number of times; its
 * result becomes the cache the notifier weighs later fixes against. ENTER sends a location notify
 * for the store carried in the reaction, and EXIT sends a matching exit only once the shared
 * shouldSendNotifyExit flag is set. Each reaction is then offered to the reactions log, with at
 * most one upload pending at a time.
 */
package com.nortafen.m2m.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortafen.geofencing.Constants;
import com.nortafen.geofencing.locations.IMLocation;
import com.nortafen.geofencing.locations.IMLocationNotifier;
import com.nortafen.m2m.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.GeofencingReactionsLoggingNetTask;
import com.nortafen.m2m.internal.network.GetLocationsNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyExitNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyNetTask;
import com.nortafen.m2m.internal.network.NetworkTask;

import org.apache.http.HttpResponse;

/**
 * Acts on the reactions IMLocationNotifier broadcasts (LOCATION_NOTIFY_ACTION_NEW): REFRESH
 * fetches the store locations around the fix, ENTER notifies the server of the store, EXIT of
 * leaving it. Every reaction the config names is logged and uploaded.
 */
public class GeofencingBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "inmarket." + GeofencingBroadcastReceiver.class.getSimpleName();
    /**
     * volatile, so a value set on one thread is seen by onReceive and by IBeaconConsumerService,
     * which read it on other threads.
     */
    private static volatile boolean shouldSendNotifyExit = false;
    // The last reactions upload. While it has not started, it will carry the reactions logged since.
    private static GeofencingReactionsLoggingNetTask reactionsUpload;

    /** Set once a /location/notify or /i-beacon/notify succeeded; an exit is sent only then. */
    public static void setShouldSendNotifyExit(boolean value) {
        shouldSendNotifyExit = value;
    }

    public static boolean getShouldSendNotifyExit() {
        return shouldSendNotifyExit;
    }

    /**
     * Fetches the store locations around the location (/location/loc) and stores them, with the
     * location, as Constants.LOCATION_CACHE. A failed fetch is tried again, up to the config's
     * geofence_loc_refresh_retries times.
     */
    public static void initiateLocationsFetch(Context context, IMLocation location) {
        // Resetting the retry counter gives the new fetch its full retry budget; the counter lives
        // in State and is shared by every fetch chain in progress.
        State.singleton().setGeofence_loc_refresh_retries_current(0);
        ExecutorUtil.executeTask(locationsFetch(context.getApplicationContext(), location));
    }

    private static GetLocationsNetTask locationsFetch(final Context context, final IMLocation location) {
        M2MSvcConfig config = M2MSvcConfig.instance(context);
        // Each attempt, retries included, builds its request anew from the current M2MSvcConfig
        // and the same fix.
        GetLocationsNetTask.Request request = new GetLocationsNetTask.Request(context, config.getInstanceId(), config.getInstanceIdSignature());
        request.latitude = location.userLatitude;
        request.longitude = location.userLongitude;
        // Accuracy is sent only when the fix had one; otherwise the request keeps its own default.
        if (location.accuracy != null) {
            request.accuracy = location.accuracy;
        }
        GetLocationsNetTask task = new GetLocationsNetTask(request);
        task.addListener(new NetworkTask.Listener<GetLocationsNetTask.Request, GetLocationsNetTask.Result>() {
            @Override
            public void onSuccess(HttpResponse response, GetLocationsNetTask.Request params, GetLocationsNetTask.Result result) {
                super.onSuccess(response, params, result);
                Log.i(TAG, "Stored " + result.top_locations.size() + " store locations");
                // Storing the fix with the results makes it the point from which
                // IMLocationNotifier measures stoppedDistThresh; the file replaces any earlier
                // cache.
                InternalStorageUtility.writeSynchronous(context,
                        new IMLocationNotifier.StoreLocations(location, result.top_locations), Constants.LOCATION_CACHE);
            }

            @Override
            public void onError(HttpResponse response, GetLocationsNetTask.Request params) {
                super.onError(response, params);
                retry();
            }

            @Override
            public void onException(NetworkTask.Exception exception, GetLocationsNetTask.Request params) {
                super.onException(exception, params);
                retry();
            }

            private void retry() {
                int tried = State.singleton().getGeofence_loc_refresh_retries_current();
                // Example: with a limit of 2, a failing fetch runs at counter 0, 1 and 2, which is
                // one try plus two retries. After that the failure is dropped, and the earlier
                // cache, if any, stays.
                if (tried < M2MSvcConfig.instance(context).getGeofenceLocRefreshRetries()) {
                    State.singleton().setGeofence_loc_refresh_retries_current(tried + 1);
                    ExecutorUtil.executeTask(locationsFetch(context, location));
                }
            }
        });
        return task;
    }

    private static LocationNotifyNetTask.Request notifyRequest(Context context, IMLocation location) {
        M2MSvcConfig config = M2MSvcConfig.instance(context);
        // Recovers the store that the reaction's constructor serialized. Only ENTER and EXIT reach
        // here, and only they carry store data, since a REFRESH has none.
        CP_Location store = (CP_Location) InternalStorageUtility.deserializeObject(location.getData());
        LocationNotifyNetTask.Request request = new LocationNotifyNetTask.Request(context,
                config.getInstanceId(), config.getInstanceIdSignature(), store.id);
        request.latitude = location.userLatitude;
        request.longitude = location.userLongitude;
        if (location.accuracy != null) {
            request.accuracy = location.accuracy;
        }
        return request;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IMLocation location = (IMLocation) intent.getSerializableExtra(Constants.LOCATION_NOTIFY_EXTRA);
        Log.i(TAG, "Geofencing reaction " + location.reaction);

        switch (location.reaction) {
            case REFRESH:
                // The fix is recorded before the fetch starts, so State keeps it even when every
                // attempt fails.
                State.singleton().setGeofence_most_recent(location);
                initiateLocationsFetch(context, location);
                break;
            case ENTER:
                ExecutorUtil.executeTask(new LocationNotifyNetTask(notifyRequest(context, location)));
                break;
            case EXIT:
                // Without an earlier successful notify, the EXIT is dropped here but is still
                // offered to the reactions log below.
                if (getShouldSendNotifyExit()) {
                    ExecutorUtil.executeTask(new LocationNotifyExitNetTask(notifyRequest(context, location)));
                }
                break;
        }

        // appendLog must accept the reaction. An upload is then created only when none exists or
        // the last one has left PENDING. Example: REFRESH, EXIT and ENTER from one fix arrive
        // together; the first schedules an upload, and the next two, arriving while it is still
        // PENDING, schedule none.
        if (GeofencingReactionsLoggingNetTask.appendLog(location, context)
                && (null == reactionsUpload || NetworkTask.Progress.PENDING != reactionsUpload.getStatus())) {
            reactionsUpload = new GeofencingReactionsLoggingNetTask(
                    new GeofencingReactionsLoggingNetTask.Request(context.getApplicationContext()));
            // A second later, so that the other reactions to the same fix go in the same upload.
            ExecutorUtil.executeTask(reactionsUpload, 1);
        }
    }
}
