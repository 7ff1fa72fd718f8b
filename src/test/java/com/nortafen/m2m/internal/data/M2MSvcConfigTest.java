/*
 * Checks that values committed through M2MSvcConfig are read back after the SDK's in-memory state
 * is reset. TestSupport.resetSdk runs before the first instance and again before the reload, so
 * the second, distinct instance must load everything from what commit stored.
 */
package com.nortafen.m2m.internal.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;

import com.nortafen.AppTestRunner;
import com.nortafen.TestSupport;
import com.nortafen.geofencing.locations.IMLocationNotifier.Reaction;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class M2MSvcConfigTest {

    @Test
    public void committedValuesSurviveAReload() throws Exception {
        TestSupport.resetSdk();
        Context ctx = RuntimeEnvironment.getApplication();
        M2MSvcConfig config = M2MSvcConfig.instance(ctx);
        // The notification secret is read before the commit and must come back equal, not newly
        // generated.
        String secret = config.getNotificationSecret();
        config.setPublisherId("pub-1");
        config.setOptInForPush(false);
        config.setBackground(false);
        config.getProximityUuids().add("u-1");
        // Entries are trimmed and matched case-insensitively, and bogus is dropped, which leaves
        // ENTER then EXIT.
        config.setGeofencingLoggedReactions("enter, bogus,EXIT");
        config.commit(ctx);

        TestSupport.resetSdk();
        M2MSvcConfig reloaded = M2MSvcConfig.instance(ctx);
        assertNotSame(config, reloaded);
        assertEquals("pub-1", reloaded.getPublisherId());
        assertEquals(false, reloaded.isOptedInForPush());
        assertEquals(false, reloaded.monitorInBackground());
        // Turning background monitoring off leaves foreground monitoring on.
        assertEquals(true, reloaded.monitorInForeground());
        assertEquals(Arrays.asList("u-1"), reloaded.getProximityUuids());
        assertEquals(secret, reloaded.getNotificationSecret());
        assertEquals(Arrays.asList(Reaction.ENTER, Reaction.EXIT), reloaded.getGeofencingLoggedReactions());
    }
}
