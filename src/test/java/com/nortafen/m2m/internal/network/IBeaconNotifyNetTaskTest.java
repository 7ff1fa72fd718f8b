package com.nortafen.m2m.internal.network;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.nortafen.AppTestRunner;
import com.nortafen.TestSupport;
import com.nortafen.m2m.internal.data.IBeacon;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.M2MStubServer;

/** Device and stand-in server share a clock, so the server offset is within a second of 0. */
@RunWith(AppTestRunner.class)
public class IBeaconNotifyNetTaskTest {

    /**
     * Parses one posted field as a long; a missing key gives Long.parseLong(null), which throws
     * NumberFormatException, so the test errors instead of failing an assert.
     */
    private static long sent(Map<String, String> fields, String key) {
        return Long.parseLong(fields.get(key));
    }

    @Test
    public void aSightingsTimeIsSentElseNow() throws Exception {
        M2MStubServer server = TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        IBeacon seen = new IBeacon("u1", 1, 2, -59, -60, "m1", 5000L);
        IBeacon unseen = new IBeacon("u2", 3, 4, -59, -60, "m2", -1L);
        try {
            new IBeaconNotifyNetTask(new IBeaconNotifyNetTask.Request(app, "i", "s", Arrays.asList(seen, unseen))).run();
            // Count 1 is the first post on this path; if none comes within 10 s, await gives null
            // and reading fields throws.
            Map<String, String> fields = server.await("/i-beacon/notify", 1, 10000).fields;
            assertEquals(5, sent(fields, "ibeacon[u1][1][2][timestamp]"), 1);
            // No sighting time (-1) means the beacon's field must match client_timestamp of the
            // same post, within 1.
            assertEquals(sent(fields, "client_timestamp"), sent(fields, "ibeacon[u2][3][4][timestamp]"), 1);

            // An empty list with the beacon field set checks that the single-beacon form still
            // sends the sighting time.
            IBeaconNotifyNetTask.Request single = new IBeaconNotifyNetTask.Request(app, "i", "s", Collections.<IBeacon>emptyList());
            single.beacon = seen;
            new IBeaconNotifyNetTask(single).run();
            // Count 2 because the first run already posted once to this path.
            assertEquals(5, sent(server.await("/i-beacon/notify", 2, 10000).fields, "ibeacon[u1][1][2][timestamp]"), 1);

            // The exit task gets the unseen beacon, so its -1 time must also be replaced by
            // client_timestamp.
            new IBeaconNotifyExitNetTask(new IBeaconNotifyExitNetTask.Request(app, "i", "s", unseen)).run();
            fields = server.await("/i-beacon/notify-exit", 1, 10000).fields;
            assertEquals(sent(fields, "client_timestamp"), sent(fields, "ibeacon[u2][3][4][timestamp]"), 1);
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            server.stop();
        }
    }
}
