package com.nortafen.geofencing.locations;

// SHELL (issue 4)
public interface IMLocationFixProvider {
    enum Mode { HIGH_ACCURACY, BALANCED }
}
