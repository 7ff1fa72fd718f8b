package com.nortafen.geofencing.locations;

// SHELL (issue 4)
public class IMLocationNotifier {
    public enum Reaction { REFRESH, ENTER, EXIT }
}
