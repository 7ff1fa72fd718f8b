package com.nortafen.geofencing.locations;

import android.location.Location;

import com.nortafen.m2m.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.data.CP_Location;

import java.io.Serializable;
import java.util.Date;

/**
 * A location fix of the device (userLatitude/userLongitude, accuracy in meters) and, once
 * IMLocationNotifier has weighed it, the reaction it caused with the store it concerns
 * (latitude/longitude, distance in meters, and the store's CP_Location serialized in data).
 */
public class IMLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    public double userLatitude;
    public double userLongitude;
    public double latitude;
    public double longitude;
    public Float accuracy;
    public Float distance;
    public IMLocationNotifier.Reaction reaction;
    private final Date date;
    private byte[] data;

    public IMLocation(Location location) {
        userLatitude = location.getLatitude();
        userLongitude = location.getLongitude();
        accuracy = location.hasAccuracy() ? location.getAccuracy() : null;
        date = new Date();
    }

    /**
     * The reaction to a fix; store is null for a REFRESH.
     */
    public IMLocation(IMLocation fix, IMLocationNotifier.Reaction reaction, CP_Location store, Float distance) {
        userLatitude = fix.userLatitude;
        userLongitude = fix.userLongitude;
        accuracy = fix.accuracy;
        date = fix.date;
        this.reaction = reaction;
        this.distance = distance;
        if (store != null) {
            latitude = store.lat;
            longitude = store.lon;
            data = InternalStorageUtility.serializeObject(store);
        }
    }

    /**
     * When the fix was received.
     */
    public Date getDate() {
        return date;
    }

    public byte[] getData() {
        return data;
    }
}
