package com.nortafen.m2m.internal;

import android.content.Context;

// SHELL (issue 5)
public class IBeaconUtil {
    public IBeaconUtil(Context context) {
    }

    public Boolean verifyBluetooth() {
        return null;
    }
}
