package com.nortafen.m2m.geofence.utils;

import android.content.Context;

// SHELL (issue 4)
public class InternalStorageUtility {
    public static Object deserializeObject(byte[] data) {
        return null;
    }

    public static void writeSynchronous(Context context, Object object, String name) {
    }

    public static Object readSynchronous(Context context, String name) {
        return null;
    }
}
