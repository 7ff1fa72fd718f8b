/*
 * Gives each test a new stub server and clears named static fields of SDK classes by reflection,
 * so later accesses build them again. startServer runs the reset first, then publishes the
 * server's URL under NetworkTask.SERVER_PROPERTY for the SDK's network code.
 */
package com.nortafen;

import com.nortafen.geofencing.locations.LocationFixService;
import com.nortafen.geofencing.locations.impl.GPSLocationFixProvider;
import com.nortafen.m2m.geofence.GeofencingBroadcastReceiver;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.NetworkTask;

import java.lang.reflect.Field;

import stubserver.M2MStubServer;

/**
 * Starts the stand-in server for a test and points the SDK at it; forgets the SDK's singletons,
 * which outlive a test inside one Robolectric sandbox.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static M2MStubServer startServer() throws Exception {
        resetSdk();
        M2MStubServer server = M2MStubServer.start(0);
        System.setProperty(NetworkTask.SERVER_PROPERTY, server.url());
        return server;
    }

    /**
     * Every field named here must exist as a static field of that class, or reflection throws and
     * the test fails in setup. The exit-notify flag is reset through its setter instead.
     */
    public static void resetSdk() throws Exception {
        reset(State.class, "singleton");
        reset(M2MSvcConfig.class, "instance");
        reset(LocationFixService.class, "running");
        reset(GPSLocationFixProvider.class, "sGPSLocationFixProvider");
        GeofencingBroadcastReceiver.setShouldSendNotifyExit(false);
    }

    /**
     * setAccessible lets private fields be written. f.set(null, null) writes a static field; on a
     * primitive field it throws, so only reference-typed fields can be passed here.
     */
    private static void reset(Class<?> clazz, String field) throws Exception {
        Field f = clazz.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
