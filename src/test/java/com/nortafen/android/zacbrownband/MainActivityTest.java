/*
 * Checks MainActivity against the stub server. The splash and the back, forward and home buttons
 * follow the WebView's page loads and history. Push registration sends exactly one device init and
 * stores its token both in the app's GCM preference and in the SDK state. The KeepAliveService the
 * activity starts runs the SDK's publisher init, and the SDK saves the returned configuration.
 * setUp gives each test a new server and reset SDK statics; tearDown stops the server.
 */
package com.nortafen.android.zacbrownband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.nortafen.AppTestRunner;
import com.nortafen.TestSupport;
import com.nortafen.android.zacbrownband.GCM.GCMPreference;
import com.nortafen.geofencing.Config;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubserver.M2MStubServer;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    private M2MStubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void screenFollowsTheWebView() throws Exception {
        // The flag is static, so an activity from an earlier test in the same sandbox could have
        // set it; forcing false makes the splash appear here regardless of test order.
        Field shown = MainActivity.class.getDeclaredField("isSplashScreenShown");
        shown.setAccessible(true);
        shown.set(null, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        View splash = activity.findViewById(R.id.splashImage);
        View home = activity.findViewById(R.id.home);
        View back = activity.findViewById(R.id.back);
        View forward = activity.findViewById(R.id.forward);
        assertEquals(MainActivity.ZBBURL, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Advancing the main looper 3 s runs the delayed step that hides the splash; it ends
        // INVISIBLE, not GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, splash.getVisibility());

        // With no history yet, all three navigation buttons start disabled.
        assertFalse(back.isEnabled() || forward.isEnabled() || home.isEnabled());
        // The web engine's history after a link is followed; Robolectric's WebView keeps none itself.
        String tour = "http://app.host.example/web/tour.php";
        // Fires the client's page-load callbacks, then fakes a two-entry history (start page, then
        // tour), so going back is possible and going forward is not.
        shadow.performSuccessfulPageLoadClientCallbacks();
        shadow.pushEntryToHistory(MainActivity.ZBBURL);
        shadow.pushEntryToHistory(tour);
        // The activity's own client handles the link; idle runs what it posted, and the assertions
        // show it loaded the tour URL and refreshed the buttons.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, tour);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tour, shadow.getLastLoadedUrl());
        assertTrue(back.isEnabled() && home.isEnabled());
        assertFalse(forward.isEnabled());

        // Back is counted through the shadow's goBack counter; home loads the start URL again.
        back.performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        home.performClick();
        assertEquals(MainActivity.ZBBURL, shadow.getLastLoadedUrl());
    }

    @Test
    public void registersForPushOnce() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 10 s for the first device init and takes the push_token it carried.
        M2MStubServer.Request init = server.await("/device/init", 1, 10000);
        assertNotNull(init);
        String token = init.fields.get("push_token");
        assertTrue(token.startsWith("gcm-"));
        // The token is saved after the request goes out, so this polls up to 100 × 20 ms = 2 s for
        // the preference to fill.
        for (int i = 0; i < 100 && GCMPreference.getRegistrationId(app).isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(token, GCMPreference.getRegistrationId(app));
        assertEquals(token, State.singleton().getPushToken(app));

        // A second activity start must reuse the stored token: after half a second the server
        // still has only the one device init.
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(500);
        assertEquals(1, server.requests("/device/init").size());
    }

    @Test
    public void keepAliveServiceStartsTheSdk() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's startService is only recorded, so the test builds the service from that
        // intent and delivers onStartCommand itself.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);

        M2MStubServer.Request init = server.await("/publisher/init", 1, 10000);
        // The init carries the activity's publisher id as both pub_id and pub_uid, plus the device
        // uuid held in the SDK state.
        assertEquals(MainActivity.INMARKET_PUBLISHER_ID, init.fields.get("pub_id"));
        assertEquals(MainActivity.INMARKET_PUBLISHER_ID, init.fields.get("pub_uid"));
        assertEquals(State.singleton().getDeviceUuid(), init.fields.get("uuid"));

        // The SDK configuration lives in the preferences file named by M2MSvcConfig's canonical
        // class name; the loop waits up to 500 × 20 ms = 10 s for instanceId to be written.
        SharedPreferences prefs = app.getSharedPreferences(M2MSvcConfig.class.getCanonicalName(), Context.MODE_PRIVATE);
        for (int i = 0; i < 500 && !prefs.contains("instanceId"); i++) {
            Thread.sleep(20);
        }
        assertTrue(prefs.getString("instanceId", "").startsWith("inst-"));
        M2MSvcConfig stored = M2MSvcConfig.instance(app);
        // These values come from the stub's init response: a 40-character signature, a single
        // proximity UUID, a high-accuracy threshold of 198 kept in the geofencing Config, and
        // three logged reactions.
        assertEquals(40, stored.getInstanceIdSignature().length());
        assertEquals("[" + M2MStubServer.PROXIMITY_UUIDS[0] + "]", stored.getProximityUuids().toString());
        assertEquals(198, Config.load(app).highAccurThresh);
        assertEquals(3, stored.getGeofencingLoggedReactions().size());
    }
}
