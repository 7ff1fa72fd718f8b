package com.nortafen.geofencing.locations;

/**
 * Hears each location fix an IMLocationFixProvider delivers.
 */
public interface IMLocationChangeListener {
    void onLocationChange(IMLocation location);
}
