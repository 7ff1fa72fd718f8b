/*
 * Feeds IMLocationNotifier fixes at chosen distances north of one store and reads back the
 * broadcasts it sends. Each broadcast carries a serialized IMLocation whose reaction, and the
 * store when one is attached, show what the notifier decided. A store cache written to internal
 * storage together with its fetch point lets the test step through entering, staying inside,
 * leaving, entering again and drifting from the fetch point.
 */
package com.nortafen.geofencing.locations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.nortafen.AppTestRunner;
import com.nortafen.geofencing.Constants;
import com.nortafen.m2m.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.data.CP_Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class IMLocationNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final IMLocationNotifier notifier = new IMLocationNotifier(app);
    /**
     * Every fix shares one longitude, so distances depend on latitude alone: 0.0007 degrees north
     * is about 78 m.
     */
    private static final double STORE_LAT = 37.7749, LON = -122.4194;

    private IMLocation at(double north) {
        Location loc = new Location("fused");
        loc.setLatitude(STORE_LAT + north);
        loc.setLongitude(LON);
        return new IMLocation(loc);
    }

    /** The reactions a fix `north` degrees north of the store gives (0.001 degree is 111 m). */
    private String react(double north) {
        notifier.onLocationChange(at(north));
        List<String> ret = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // The reaction travels in the extra; the store travels as serialized bytes in getData
            // and comes back null when none is attached, as with REFRESH.
            IMLocation r = (IMLocation) i.getSerializableExtra(Constants.LOCATION_NOTIFY_EXTRA);
            CP_Location store = (CP_Location) InternalStorageUtility.deserializeObject(r.getData());
            ret.add(r.reaction + (store == null ? "" : " " + store.id));
        }
        // Clearing after each fix keeps every react result to that one fix's broadcasts.
        shadowOf(app).clearBroadcastIntents();
        return ret.toString();
    }

    @Test
    public void reactsByDistanceToStoresAndFetchPointEnteringOncePerVisit() {
        // Defaults: topOppRange and stoppedDistThresh are 300 ft (91 m).
        assertEquals("[REFRESH]", react(0));
        // The cache below records its fetch point at 0.0008 north, 89 m from the store, so later
        // fixes are also measured against that point.
        CP_Location store = new CP_Location();
        store.id = "1001";
        store.lat = STORE_LAT;
        store.lon = LON;
        // Written synchronously, so the next fix already sees the cache.
        InternalStorageUtility.writeSynchronous(app, new IMLocationNotifier.StoreLocations(
                at(0.0008), Collections.singletonList(store)), Constants.LOCATION_CACHE);

        assertEquals("[ENTER 1001]", react(0.0007));   // 78 m from the store
        assertEquals("[]", react(0.0004));             // still inside: no second enter
        assertEquals("[EXIT 1001]", react(0.0009));    // 100 m
        assertEquals("[ENTER 1001]", react(0.0008));   // 89 m: a new visit
        // 0.0008 minus -0.0005 is 0.0013 degrees, the 144 m, past the 91 m threshold, so a refresh
        // is asked for. The fix is 55 m from the store, so the visit stays open and no second
        // ENTER is sent.
        assertEquals("[REFRESH]", react(-0.0005));     // 144 m from the fetch point, still inside
    }
}
