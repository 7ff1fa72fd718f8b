package com.nortafen.geofencing.locations;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.nortafen.geofencing.Config;
import com.nortafen.geofencing.Constants;
import com.nortafen.geofencing.Util;
import com.nortafen.m2m.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.data.CP_Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Weighs each fix against the stored store locations and broadcasts what it calls for as a
 * Constants.LOCATION_NOTIFY_ACTION carrying the reaction's IMLocation:
 * REFRESH when no locations are stored yet, or the fix is more than Config.stoppedDistThresh from
 * where they were fetched; ENTER when the fix comes within Config.topOppRange of a store, once per
 * visit; EXIT when the fix leaves the range of the store entered.
 */
public class IMLocationNotifier implements IMLocationChangeListener {
    private static final String LOG_TAG = "inmarket." + IMLocationNotifier.class.getSimpleName();

    public enum Reaction { REFRESH, ENTER, EXIT }

    /**
     * What Constants.LOCATION_CACHE holds: the store locations and the fix they were fetched for.
     */
    public static class StoreLocations implements Serializable {
        private static final long serialVersionUID = 1L;

        public final IMLocation fetchedAt;
        public final ArrayList<CP_Location> locations;

        public StoreLocations(IMLocation fetchedAt, List<CP_Location> locations) {
            this.fetchedAt = fetchedAt;
            this.locations = new ArrayList<CP_Location>(locations);
        }
    }

    private final Context context;
    // The store of the current visit, null while outside every store's range.
    private CP_Location inside;

    public IMLocationNotifier(Context context) {
        this.context = context;
    }

    public static StoreLocations readStoreLocations(Context context) {
        return (StoreLocations) InternalStorageUtility.readSynchronous(context, Constants.LOCATION_CACHE);
    }

    /**
     * Meters from the fix to the point.
     */
    public static float distance(IMLocation fix, double latitude, double longitude) {
        float[] results = new float[1];
        Location.distanceBetween(fix.userLatitude, fix.userLongitude, latitude, longitude, results);
        return results[0];
    }

    @Override
    public synchronized void onLocationChange(IMLocation fix) {
        Config cfg = Config.load(context);
        StoreLocations stored = readStoreLocations(context);

        if (null == stored || distance(fix, stored.fetchedAt.userLatitude, stored.fetchedAt.userLongitude) > cfg.stoppedDistThresh) {
            notify(new IMLocation(fix, Reaction.REFRESH, null, null));
        }

        if (null != inside) {
            float dist = distance(fix, inside.lat, inside.lon);
            if (dist > cfg.topOppRange) {
                notify(new IMLocation(fix, Reaction.EXIT, inside, dist));
                inside = null;
            }
        }

        if (null == inside && null != stored) {
            CP_Location nearest = null;
            float nearestDist = 0;
            for (CP_Location loc : stored.locations) {
                float dist = distance(fix, loc.lat, loc.lon);
                if (dist <= cfg.topOppRange && (null == nearest || dist < nearestDist)) {
                    nearest = loc;
                    nearestDist = dist;
                }
            }
            if (null != nearest) {
                inside = nearest;
                notify(new IMLocation(fix, Reaction.ENTER, nearest, nearestDist));
            }
        }
    }

    private void notify(IMLocation reaction) {
        Util.Log(LOG_TAG, "Reaction " + reaction.reaction + " at " + reaction.userLatitude + "," + reaction.userLongitude);
        Intent intent = new Intent(Constants.LOCATION_NOTIFY_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(Constants.LOCATION_NOTIFY_EXTRA, reaction);
        context.sendBroadcast(intent);
    }
}
