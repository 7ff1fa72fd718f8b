/*
 * Sets per-tag minimum levels in Log's shared tag map, WARN for one tag and INFO for three; the
 * class cannot be instantiated.
 */
package com.nortafen.m2m.internal.data;

import com.nortafen.m2m.internal.Log;

public final class M2mConstants {

    private M2mConstants() {
    }

    /**
     * Sets the minimum log level of the SDK's tags.
     */
    public static void setLogLevels() {
        Log.tagLogLevel.put("SOWRITEST", Log.WARN);
        Log.tagLogLevel.put("inmarket.ExecutorUtil", Log.INFO);
        Log.tagLogLevel.put("inmarket.M2MServiceUtil", Log.INFO);
        Log.tagLogLevel.put("inmarket.ActionHandler", Log.INFO);
    }
}
