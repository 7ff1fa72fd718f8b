package com.nortafen.geofencing.locations;

import android.location.Location;

import java.io.Serializable;
import java.util.Date;

// SHELL (issue 4)
public class IMLocation implements Serializable {
    public double userLatitude;
    public double userLongitude;
    public double latitude;
    public double longitude;
    public Float accuracy;
    public Float distance;
    public IMLocationNotifier.Reaction reaction;

    public IMLocation(Location location) {
    }

    public Date getDate() {
        return null;
    }

    public byte[] getData() {
        return null;
    }
}
