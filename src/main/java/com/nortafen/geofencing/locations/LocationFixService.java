package com.nortafen.geofencing.locations;

import android.content.Context;

// SHELL (issue 4)
public class LocationFixService {
    public static void startService(Context context) {
    }

    public static void stopService() {
    }

    public static IMLocationFixProvider.Mode getCurrentMode(Context context) {
        return IMLocationFixProvider.Mode.BALANCED;
    }
}
