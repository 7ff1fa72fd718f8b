package com.nortafen.geofencing.locations;

// SHELL (issue 4)
public interface IMLocationChangeListener {
    void onLocationChange(IMLocation location);
}
