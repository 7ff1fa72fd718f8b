/*
 * Tests the SDK's public M2MBeaconMonitor facade against the stub server. It covers the settings
 * sent with publisher init, the result codes given to the service callback, and push token
 * registration. It also covers how push messages turn into server requests, notifications, started
 * activities or a queued interstitial. Callback results collect in a blocking queue as "code
 * message" strings. The static poll and notifications helpers wait for effects made on background
 * threads. setUp resets SDK statics, starts a server and hands the monitor the application context
 * before any other call.
 */
package com.nortafen.m2m;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.nortafen.AppTestRunner;
import com.nortafen.TestSupport;
import com.nortafen.m2m.internal.M2MWebViewActivity;
import com.nortafen.m2m.internal.State;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import stubserver.M2MStubServer;

@RunWith(AppTestRunner.class)
public class M2MBeaconMonitorTest {
    private M2MStubServer server;
    private Application app;
    /**
     * Filled on the callback's thread and drained by nextResult, so results are read in arrival
     * order.
     */
    private final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();
    /**
     * Each callback is stored as "err mesg", for example "1 SUCCESS"; the config argument is
     * ignored.
     */
    private final M2MServiceCallback cb = (config, err, mesg) -> calls.add(err + " " + mesg);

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

    /** Polls until c gives something other than null/false/empty, for up to 10 s. */
    public static <T> T poll(Callable<T> c) throws Exception {
        // 500 tries with 20 ms sleeps make the 10 s; time spent inside c is extra.
        for (int i = 0; i < 500; i++) {
            T t = c.call();
            // Boolean true, any other non-null non-list object or a non-empty list ends the wait;
            // a timeout returns null, so callers then fail on it.
            if (t != null && !Boolean.FALSE.equals(t) && !(t instanceof List && ((List<?>) t).isEmpty())) return t;
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Waits until at least n notifications are posted and returns all of them, or null if fewer
     * appear within 10 s.
     */
    public static List<Notification> notifications(int n) throws Exception {
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService("notification");
        return poll(() -> shadowOf(nm).getAllNotifications().size() >= n ? shadowOf(nm).getAllNotifications() : null);
    }

    /** The next callback other than the -50 (no Play services) and -3 (no Bluetooth LE) ones. */
    private String nextResult() throws Exception {
        String s;
        do {
            // Each wait lasts up to 10 s; a null from a timeout ends the loop and is returned.
            s = calls.poll(10, TimeUnit.SECONDS);
        } while (s != null && (s.startsWith("-50 ") || s.startsWith("-3 ")));
        return s;
    }

    private void push(String message) {
        // A push payload arrives as the "message" string extra of an otherwise empty intent.
        M2MBeaconMonitor.handlePushMessage(app, new Intent().putExtra("message", message));
    }

    @Test
    public void settingsAreKeptAndSentOnInit() throws Exception {
        // Every setting is made before startService, so all of them are in place when the init
        // request is built.
        M2MBeaconMonitor.setPublisherUserId("user-7");
        M2MBeaconMonitor.setOptInForPush(false);
        M2MBeaconMonitor.setDemoMode(true);
        HashMap<String, String> kw = new HashMap<String, String>();
        kw.put("genre", "country");
        M2MBeaconMonitor.setTagKeywords(kw);
        // no Wi-Fi service: its part of the device uuid is the hash of "null", like the others
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.WIFI_SERVICE);
        M2MBeaconMonitor.startService("pub-1", cb);
        assertEquals("1 SUCCESS", nextResult());
        M2MStubServer.Request init = server.requests("/publisher/init").get(0);
        // With the Wi-Fi part null like the others, the uuid comes out as this fixed value on
        // every run.
        assertEquals("00000000-0033-c587-0033-c5870033c587", init.fields.get("uuid"));
        assertEquals("user-7", init.fields.get("pub_uid"));
        // Booleans reach the server as "0" and "1", and the keyword map as a JSON object.
        assertEquals("0", init.fields.get("enable_local_push"));
        assertEquals("1", init.fields.get("demo_mode"));
        assertEquals("{\"genre\":\"country\"}", init.fields.get("keywords"));
        // The same settings read back through getConfig and getTagKeywords after the start.
        M2MConfig config = M2MBeaconMonitor.getConfig();
        assertEquals("pub-1", config.getPublisherId());
        assertEquals("user-7", config.getPublisherUserId());
        assertFalse(config.isOptedInForPush());
        assertTrue(config.isDemoModeOn());
        assertEquals(kw, M2MBeaconMonitor.getTagKeywords());
    }

    @Test
    public void callbackCodes() throws Exception {
        M2MBeaconMonitor.startService("pub-1", cb);
        assertEquals("1 SUCCESS", nextResult());
        // within the init interval: no new init
        M2MBeaconMonitor.startService("", cb);
        assertEquals("1 SUCCESS", nextResult());
        // The second SUCCESS came without a request: the server logged only one init.
        assertEquals(1, server.requests("/publisher/init").size());
        // forced; the server refuses the empty pub_id
        M2MBeaconMonitor.updateService(cb);
        assertEquals("-1 pub_id is required", nextResult());
        // the failure reset the interval: the next start inits again, and can't reach the server
        System.setProperty("m2m.server", "http://127.0.0.1:1");
        M2MBeaconMonitor.startService("pub-1", cb);
        String r = nextResult();
        // -2 marks a network failure, and its message carries the connection error's text. The
        // server still logged just two inits, the first start and the forced update, because this
        // one never reached it.
        assertTrue(r, r.startsWith("-2 ") && r.contains("Connect"));
        assertEquals(2, server.requests("/publisher/init").size());
    }

    @Test
    public void setPushTokenSendsDeviceInit() throws Exception {
        // Setting a token directly, without startService, sends a device init with it and stores
        // it in the SDK state.
        M2MBeaconMonitor.setPushToken(app, "tok-1");
        assertEquals("tok-1", server.await("/device/init", 1, 10000).fields.get("push_token"));
        assertEquals("tok-1", State.singleton().getPushToken(app));
    }

    @Test
    public void pushWithImpressionIdEndsInNotification() throws Exception {
        // No callback is given; the drawable id only has to be set before the push arrives.
        M2MBeaconMonitor.startService("pub-1", null);
        M2MBeaconMonitor.setNotificationDrawableId(R.drawable.notification_icon);
        push("{\"impression_id\":\"42\"}");
        // An impression_id push asks the server for an advertiser decision with that id, then
        // posts a notification.
        assertEquals("42", server.await("/advertiser/decision", 1, 10000).fields.get("impression_id"));
        Notification n = notifications(1).get(0);
        assertEquals("Offer nearby", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Deal 42 is waiting in store", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification uses the icon set above, a sound from raw resource two, and a tap
        // intent for the app's launch activity.
        assertEquals(R.drawable.notification_icon, n.getSmallIcon().getResId());
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.two, n.sound.toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), tap.getComponent());
    }

    @Test
    public void pushWithImpressionRunsPublisherActions() throws Exception {
        M2MBeaconMonitor.setPublisherTitle("Band news");
        M2MBeaconMonitor.setPublisherMessage("New tour dates");
        M2MBeaconMonitor.setPublisherUrl("http://band.example/tour");
        // No startService here: pub_push and pub_link use the publisher title, message and URL set
        // above, with the app in the foreground.
        M2MBeaconMonitor.onForeground();
        push("{\"impression\":{\"actions\":[{\"type\":\"pub_push\"},{\"type\":\"pub_link\"}]}}");
        Notification n = notifications(1).get(0);
        assertEquals("Band news", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New tour dates", n.extras.getString(Notification.EXTRA_TEXT));
        // pub_link starts an ACTION_VIEW activity for the publisher URL; it is polled because the
        // actions run off the test thread.
        Intent view = poll(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://band.example/tour", view.getDataString());
    }

    @Test
    public void onForegroundShowsQueuedInterstitial() throws Exception {
        M2MBeaconMonitor.startService("pub-1", null);
        M2MBeaconMonitor.setPublisherTitle("Thanks");
        // The current time in seconds plus a 600 s expiration keeps the interstitial valid when
        // the app comes to the foreground; the tracking pixel's path and query are checked on the
        // stub server below.
        push("{\"impression\":{\"actions\":{\"type\":\"queue_interstitial\",\"url\":\"http://ad.example/i\","
                + "\"timestamp\":" + System.currentTimeMillis() / 1000 + ",\"expiration\":600,"
                + "\"tracking_pixels\":[\"http://px.example/p.gif?imp=7\"],\"dismissed\":{\"type\":\"pub_push\"}}}}");
        // Waits until the push has stored its interstitial handler, so onForeground finds it
        // queued.
        poll(() -> State.singleton().getInterstitialActionHandler());
        M2MBeaconMonitor.onForeground();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(M2MWebViewActivity.class.getName(), shown.getComponent().getClassName());
        // Showing the interstitial sends the tracking pixel as a GET carrying imp=7.
        M2MStubServer.Request pixel = server.await("/p.gif", 1, 10000);
        assertEquals("GET", pixel.method);
        assertEquals("7", pixel.fields.get("imp"));

        // Building the activity from the started intent runs its page setup: a slide-up entry, a
        // WebView on the ad URL and a close button.
        ActivityController<M2MWebViewActivity> c = Robolectric.buildActivity(M2MWebViewActivity.class, shown).setup();
        M2MWebViewActivity a = c.get();
        assertEquals(R.anim.slide_up, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
        // The page is a FrameLayout under android.R.id.content, with the WebView as its first
        // child and the close button as its second.
        FrameLayout root = (FrameLayout) a.findViewById(android.R.id.content);
        FrameLayout page = (FrameLayout) root.getChildAt(0);
        assertEquals("http://ad.example/i", shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
        ImageButton close = (ImageButton) page.getChildAt(1);
        assertEquals(R.drawable.close_8, shadowOf(close.getDrawable()).getCreatedFromResId());
        // Closing finishes the activity with a slide-down and runs the dismissed action, a
        // pub_push, which posts the publisher title set above.
        close.performClick();
        assertTrue(a.isFinishing());
        assertEquals(R.anim.slide_down, shadowOf(a).getPendingTransitionExitAnimationResourceId());
        assertEquals("Thanks", notifications(1).get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void deepLinkInBackgroundWaitsForForeground() throws Exception {
        // Foreground then background leaves the app in the background, so a deep link is only
        // scheduled, not started.
        M2MBeaconMonitor.onForeground();
        M2MBeaconMonitor.onBackground();
        push("{\"impression\":{\"actions\":[{\"type\":\"ad_deeplink\",\"url\":\"http://shop.example/deal\"}]}}");
        assertTrue(poll(() -> State.singleton().isDeepLinkScheduled()));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Returning to the foreground starts the scheduled deep link as a view intent.
        M2MBeaconMonitor.onForeground();
        Intent view = poll(() -> shadowOf(app).getNextStartedActivity());
        assertEquals("http://shop.example/deal", view.getDataString());
    }
}
