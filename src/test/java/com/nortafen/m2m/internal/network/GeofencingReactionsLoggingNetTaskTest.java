/*
 * Checks the stored log of geofence reactions kept by GeofencingReactionsLoggingNetTask. appendLog
 * keeps only the configured reaction types and at most 30 entries, buildHttpRequest posts the
 * stored entries as a JSON array, and a successful response removes what was sent. append makes an
 * IMLocation with a reaction and a latitude and returns whether it was logged.
 */
package com.nortafen.m2m.internal.network;

import static org.junit.Assert.*;

import android.app.Application;
import android.location.Location;

import com.nortafen.AppTestRunner;
import com.nortafen.TestSupport;
import com.nortafen.geofencing.locations.IMLocation;
import com.nortafen.geofencing.locations.IMLocationNotifier.Reaction;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class GeofencingReactionsLoggingNetTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean append(Reaction reaction, double lat) {
        IMLocation loc = new IMLocation(new Location("fused"));
        loc.reaction = reaction;
        loc.userLatitude = lat;
        return GeofencingReactionsLoggingNetTask.appendLog(loc, app);
    }

    @Test
    public void logsOnlyTheConfiguredReactionsAndKeepsTheLast30() throws Exception {
        // The stub server is started and stopped at once; the requests here are built and answered
        // by hand, not sent.
        TestSupport.startServer().stop();
        M2MSvcConfig.instance(app).setGeofencingLoggedReactions("ENTER,EXIT");
        // REFRESH is not in the configured list, so it is refused and not counted.
        assertFalse(append(Reaction.REFRESH, 0));
        for (int i = 1; i <= 31; i++) {
            // Odd i logs ENTER and even i logs EXIT, each with latitude i.
            assertTrue(append(i % 2 == 0 ? Reaction.EXIT : Reaction.ENTER, i));
        }
        // Thirty-one appends leave 30 entries, so the oldest one, i = 1, is dropped.
        assertEquals(30, GeofencingReactionsLoggingNetTask.countLog(app));
        HttpPost post = (HttpPost) new GeofencingReactionsLoggingNetTask(
                new GeofencingReactionsLoggingNetTask.Request(app)).buildHttpRequest();
        // The first form parameter of the POST body holds the JSON array, whose first entry is now
        // i = 2, with latitude 2.0 and EXIT.
        JSONArray sent = new JSONArray(URLEncodedUtils.parse(post.getEntity()).get(0).getValue());
        assertEquals(2.0, sent.getJSONObject(0).getDouble("userLat"), 0);
        assertEquals("EXIT", sent.getJSONObject(0).getString("reaction"));
    }

    @Test
    public void aReactionLoggedDuringTheUploadIsKept() throws Exception {
        TestSupport.startServer().stop();
        M2MSvcConfig.instance(app).setGeofencingLoggedReactions("ENTER");
        append(Reaction.ENTER, 1);
        GeofencingReactionsLoggingNetTask task = new GeofencingReactionsLoggingNetTask(
                new GeofencingReactionsLoggingNetTask.Request(app));
        task.buildHttpRequest();
        // This entry is logged after the request was built, so the upload does not include it.
        append(Reaction.ENTER, 2);
        BasicHttpResponse ok = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        ok.setEntity(new StringEntity("{}"));
        task.onResponseSuccess(ok);
        // The successful response removes only the uploaded entry and keeps the one added later.
        assertEquals(1, GeofencingReactionsLoggingNetTask.countLog(app));
    }
}
