package com.nortafen.m2m.internal.network;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.nortafen.AppTestRunner;
import com.nortafen.TestSupport;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.M2MStubServer;

@RunWith(AppTestRunner.class)
public class IBeaconNotifyNetTaskTest {

    /** The timestamp sent for a beacon with none recorded, less client_timestamp: the offset. */
    private static long offsetOfNow(Map<String, String> fields, String key) {
        return Long.parseLong(fields.get(key)) - Long.parseLong(fields.get("client_timestamp"));
    }

    @Test
    public void aSightingsTimeIsSentElseNowBothWithTheServerOffset() throws Exception {
        M2MStubServer server = TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        M2MSvcConfig config = M2MSvcConfig.instance(app);
        IBeacon seen = new IBeacon("u1", 1, 2, -59, -60, "m1", 5000L);
        IBeacon unseen = new IBeacon("u2", 3, 4, -59, -60, "m2", -1L);
        try {
            config.setServer_time_offset(100);
            new IBeaconNotifyNetTask(new IBeaconNotifyNetTask.Request(app, "i", "s", Arrays.asList(seen, unseen))).run();
            Map<String, String> fields = server.await("/i-beacon/notify", 1, 10000).fields;
            assertEquals("105", fields.get("ibeacon[u1][1][2][timestamp]"));
            assertEquals(100, offsetOfNow(fields, "ibeacon[u2][3][4][timestamp]"), 1);

            config.setServer_time_offset(100);
            IBeaconNotifyNetTask.Request single = new IBeaconNotifyNetTask.Request(app, "i", "s", Collections.<IBeacon>emptyList());
            single.beacon = seen;
            new IBeaconNotifyNetTask(single).run();
            assertEquals("105", server.await("/i-beacon/notify", 2, 10000).fields.get("ibeacon[u1][1][2][timestamp]"));

            config.setServer_time_offset(100);
            new IBeaconNotifyExitNetTask(new IBeaconNotifyExitNetTask.Request(app, "i", "s", unseen)).run();
            assertEquals(100, offsetOfNow(server.await("/i-beacon/notify-exit", 1, 10000).fields, "ibeacon[u2][3][4][timestamp]"), 1);
        } finally {
            server.stop();
        }
    }
}
