/*
 * Exercises the location-fix cycle through the SDK's public monitor. Fixes are injected as the
 * broadcast the GPS provider's receiver listens for, signed with
 * M2MServiceUtil.addIntentSignature, and the main looper's clock is advanced to reach timed
 * requests. One test checks when a fix is requested and which accuracy mode is chosen far from and
 * beside a store. The other checks that fixes reach the stub server as location, notify and
 * notify-exit requests. A fix counts as requested while any receiver is registered for the fix
 * action.
 */
package com.nortafen.geofencing.locations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.nortafen.AppTestRunner;
import com.nortafen.TestSupport;
import com.nortafen.geofencing.Config;
import com.nortafen.geofencing.locations.impl.GPSLocationFixProvider;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.M2MStubServer;

@RunWith(AppTestRunner.class)
public class LocationFixServiceTest {
    // Corner Grocer is at 37.7749,-122.4194; FAR is 2.6 km west of it.
    private static final double LAT = 37.7749, BESIDE = -122.4195, FAR = -122.4494;
    private M2MStubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        M2MBeaconMonitor.setContext(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Delivers a fix the way Play services does, and lets the listeners weigh it. */
    private void fix(double lon) {
        Location loc = new Location("fused");
        loc.setLatitude(LAT);
        loc.setLongitude(lon);
        loc.setAccuracy(5f);
        Intent intent = new Intent(GPSLocationFixProvider.IM_LFP_ACTION).setPackage(app.getPackageName());
        // Signed the way the SDK signs its own intents, and sent only to the app's package.
        M2MServiceUtil.addIntentSignature(app, intent);
        app.sendBroadcast(intent.putExtra("com.google.android.location.LOCATION", loc));
        // idle(0) runs the receivers the broadcast queued on the main looper without moving the
        // clock.
        idle(0);
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * A registered receiver for the fix action stands for an outstanding request; the tests show
     * it is gone once a fix arrives.
     */
    private boolean requested() {
        return shadowOf(app).hasReceiverForIntent(new Intent(GPSLocationFixProvider.IM_LFP_ACTION));
    }

    private void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Waits up to 250 × 20 ms = 5 s for background work, then fails if it is still not done.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void asksForAFixAtStartThenEverySleepUntilOptedOut() throws Exception {
        Config cfg = Config.load(app);
        // A 60 s high-accuracy sleep makes the near-store interval distinct from the 300 s seen
        // after a far fix.
        cfg.highAccurSleepSeconds = 60;
        cfg.save();
        M2MBeaconMonitor.setOptInForGeofencing(true);
        M2MBeaconMonitor.onForeground();
        idle(0);
        assertTrue(requested());
        // A far fix ends the request and picks BALANCED; the next request comes only at 300 s,
        // none at 299 and one at 300.
        fix(FAR);
        assertFalse(requested());
        assertEquals(IMLocationFixProvider.Mode.BALANCED, LocationFixService.getCurrentMode(app));
        idle(299);
        assertFalse(requested());
        idle(1);
        assertTrue(requested());

        // Store locations arrive from a background fetch; once they exist, a fix beside the store
        // switches to HIGH_ACCURACY.
        until(() -> IMLocationNotifier.readStoreLocations(app) != null);
        fix(BESIDE);
        assertEquals(IMLocationFixProvider.Mode.HIGH_ACCURACY, LocationFixService.getCurrentMode(app));
        // After the pending 300 s, a new fix beside the store schedules the next request 60 s
        // later, the configured sleep.
        idle(300);
        fix(BESIDE);
        idle(59);
        assertFalse(requested());
        idle(1);
        assertTrue(requested());

        // After opting out, a fix still ends the outstanding request, but none follows even an
        // hour later.
        M2MBeaconMonitor.setOptInForGeofencing(false);
        fix(BESIDE);
        idle(3600);
        assertFalse(requested());
    }

    @Test
    public void fixesFarBesideAndAwayFromAStoreReachTheServer() throws Exception {
        M2MBeaconMonitor.setOptInForGeofencing(true);
        // Starting the service produces the instance id that notify requests carry; idle(0) runs
        // what startup posted.
        M2MBeaconMonitor.startService("pub-1", null);
        until(() -> M2MSvcConfig.instance(app).getInstanceId() != null);
        idle(0);

        fix(FAR);
        // The far fix is sent to /location/loc with its longitude as given.
        assertEquals(String.valueOf(FAR), server.await("/location/loc", 1, 5000).fields.get("lon"));
        until(() -> IMLocationNotifier.readStoreLocations(app) != null);
        // Moves 300 s on, the wait the first test shows after a far fix, so a fix is requested
        // again before the fix beside the store.
        idle(300);
        fix(BESIDE);
        // Entering the store sends /location/notify with its id and the SDK instance id, followed
        // by an advertiser decision request.
        M2MStubServer.Request notify = server.await("/location/notify", 1, 5000);
        assertEquals("1001", notify.fields.get("location_id"));
        assertEquals(M2MSvcConfig.instance(app).getInstanceId(), notify.fields.get("inst_id"));
        assertNotNull(server.await("/advertiser/decision", 1, 5000));
        idle(300);
        fix(FAR);
        // Leaving sends notify-exit for the same store; debug uploads are then polled until one
        // lists an EXIT among its geofencing reactions.
        assertEquals("1001", server.await("/location/notify-exit", 1, 5000).fields.get("location_id"));
        until(() -> server.requests("/location/debug").stream()
                .anyMatch(r -> r.fields.get("geofencing_reactions").contains("\"EXIT\"")));
    }
}
