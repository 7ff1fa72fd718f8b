/*
 * Wraps Android logging with per-tag minimum levels kept in a static map. Each message is prefixed
 * with a timestamp and a marker, and entries for chosen tags can be copied to the device log
 * through M2MServiceUtil. Verbose and debug calls are discarded, while info, warn and error pass
 * through isLoggable and _mod before reaching android.util.Log.
 */
package com.nortafen.m2m.internal;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;

public final class Log {

    /**
     * Minimum level per tag, read by isLoggable. A tag with no entry logs at every level.
     */
    public static final HashMap<String,Integer> tagLogLevel = new HashMap<String,Integer>();
    /**
     * Tags mapped to true also have their entries forwarded by _mod to the device log.
     */
    public static final HashMap<String,Boolean> deviceEntryLogTags = new HashMap<String,Boolean>();

    private Log() {}; // prevent instantiation

    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;

    public static final String VERBOSE_STR = "VERBOSE";
    public static final String DEBUG_STR = "DEBUG";
    public static final String INFO_STR = "INFO";
    public static final String WARN_STR = "WARN";
    public static final String ERROR_STR = "ERROR";

    /**
     * Nothing in this class changes this flag from true, so e, i and w always write straight to
     * logcat once isLoggable allows it.
     */
    private static boolean skipPendingLogEntries = true;
    
    private static StringBuilder pendingLogEntries = new StringBuilder();
    private static long pendingLogEntriesSize = 32 * 1024;

    /**
     * Verbose and debug output is discarded whatever isLoggable returns.
     */
    public static void v(String tag, String mesg, Throwable thrown) {}
    public static void v(String tag, String mesg) {}

    public static void d(String tag, String mesg, Throwable thrown) {}
    public static void d(String tag, String mesg) {}

    public static void e(String tag, String mesg, Throwable thrown) {
        if(isLoggable(tag, ERROR)) {
            if(skipPendingLogEntries)
                android.util.Log.e(tag, _mod(ERROR_STR, tag, mesg), thrown);
        }
    }
    public static void e(String tag, String mesg) {
        if(isLoggable(tag, ERROR)) {
            if(skipPendingLogEntries)
                android.util.Log.e(tag, _mod(ERROR_STR, tag, mesg));
        }
    }

    public static void i(String tag, String mesg, Throwable thrown) {
        if (isLoggable(tag, INFO)) {
            if(skipPendingLogEntries)
                android.util.Log.i(tag, _mod(INFO_STR, tag, mesg), thrown);
        }
    }
    public static void i(String tag, String mesg) {
        if (isLoggable(tag, INFO)) {
            if(skipPendingLogEntries)
                android.util.Log.i(tag, _mod(INFO_STR, tag, mesg));
        }
    }

    public static void w(String tag, String mesg, Throwable thrown) {
        if (isLoggable(tag, WARN)) {
            if(skipPendingLogEntries)
                android.util.Log.w(tag, _mod(WARN_STR, tag, mesg), thrown);
        }
    }
    public static void w(String tag, String mesg) {
        if (isLoggable(tag, WARN)) {
            if(skipPendingLogEntries)
                android.util.Log.w(tag, _mod(WARN_STR, tag, mesg));
        }
    }

    /**
     * Compares Android level numbers. Example: with WARN (5) set for a tag, INFO (4) is dropped,
     * while WARN and ERROR (6) pass.
     */
    public static boolean isLoggable(String tag, int level) {
        Integer ll = tagLogLevel.get(tag);
        if(ll == null) ll = android.util.Log.VERBOSE;
        return level >= ll;
    }

    // prefix log messages with a timestamp and the [M2M] marker
    private static String _mod(String level, String tag, String mesg) {
        String logEntry =  new Date().toString() + " [M2M] " + mesg;
        // containsKey is checked first because unboxing the null that get returns for an absent
        // tag would throw.
        if (deviceEntryLogTags.containsKey(tag) && deviceEntryLogTags.get(tag)) {
            // The forwarded copy uses the tag with android-logcat- in front, and puts the level
            // name before the timestamped text.
            _deviceEntryLog(level,"android-logcat-" + tag, logEntry, 0);
        }
        return logEntry;
    }
    
    /**
     * Synchronized on the class so forwarded entries are sent one at a time. If State has no
     * context, the entry is dropped.
     */
    private synchronized static void _deviceEntryLog(String level, String tag, String logEntry, int flags) {
    	Context context = State.singleton().getContext();
    	if (context != null) {
    		M2MServiceUtil.sendDeviceLogEntry(context, tag, level + " " + logEntry, flags);
        }
    }
}
