/*
 * Drives GeofencingBroadcastReceiver directly through onReceive with location-notify broadcasts,
 * then checks which requests reach a stub server. react wraps a fused fix in an IMLocation that
 * carries the given reaction and store 1001, or no store for REFRESH, and returns the object it
 * sent. One test checks that an exit notice waits for an earlier successful notify. The other
 * points the network layer at a server that always fails and counts the fetch attempts.
 */
package com.nortafen.m2m.geofence;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.nortafen.AppTestRunner;
import com.nortafen.TestSupport;
import com.nortafen.geofencing.Constants;
import com.nortafen.geofencing.locations.IMLocation;
import com.nortafen.geofencing.locations.IMLocationNotifier;
import com.nortafen.geofencing.locations.IMLocationNotifier.Reaction;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.NetworkTask;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.M2MStubServer;

@RunWith(AppTestRunner.class)
public class GeofencingBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final GeofencingBroadcastReceiver receiver = new GeofencingBroadcastReceiver();
    private M2MStubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private IMLocation react(Reaction reaction) {
        CP_Location store = new CP_Location();
        store.id = "1001";
        IMLocation fix = new IMLocation(new Location("fused"));
        IMLocation r = new IMLocation(fix, reaction, reaction == Reaction.REFRESH ? null : store, 10f);
        receiver.onReceive(app, new Intent(Constants.LOCATION_NOTIFY_ACTION).putExtra(Constants.LOCATION_NOTIFY_EXTRA, r));
        return r;
    }

    @Test
    public void exitIsSentOnlyAfterASuccessfulNotify() throws Exception {
        // This first EXIT comes before any notify has succeeded; the single notify-exit counted at
        // the end shows that it sent nothing.
        react(Reaction.EXIT);
        react(Reaction.ENTER);
        assertEquals("1001", server.await("/location/notify", 1, 5000).fields.get("location_id"));
        // Polls up to 250 × 20 ms, about 5 s, for the flag that the successful notify sets, so the
        // second EXIT does not race it.
        for (int i = 0; i < 250 && !GeofencingBroadcastReceiver.getShouldSendNotifyExit(); i++) Thread.sleep(20);
        react(Reaction.EXIT);
        assertEquals("1001", server.await("/location/notify-exit", 1, 5000).fields.get("location_id"));
        // The pause leaves time for a stray second notify-exit to arrive before the count is
        // checked.
        Thread.sleep(300);
        assertEquals(1, server.requests("/location/notify-exit").size());
    }

    @Test
    public void failedFetchIsRetriedUpToTheConfiguredCount() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/location/loc", ex -> {
            fetches.incrementAndGet();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        // Port 0 let the system pick a free port; the real port is read back here so the network
        // task's requests go to the failing server.
        System.setProperty(NetworkTask.SERVER_PROPERTY, "http://127.0.0.1:" + failing.getAddress().getPort());
        M2MSvcConfig.instance(app).setGeofenceLocRefreshRetries(2);
        try {
            IMLocation refresh = react(Reaction.REFRESH);
            assertSame(refresh, State.singleton().getGeofence_most_recent());
            for (int i = 0; i < 250 && fetches.get() < 3; i++) Thread.sleep(20);
            Thread.sleep(500);
            // With the retry count set to 2, one first attempt plus two retries gives 3 fetches;
            // the extra 500 ms sleep gives a fourth attempt time to show up.
            assertEquals(3, fetches.get());
            assertNull(IMLocationNotifier.readStoreLocations(app));
        } finally {
            failing.stop(0);
        }
    }
}
