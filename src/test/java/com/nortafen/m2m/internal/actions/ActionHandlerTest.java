/*
 * Exercises action handlers built by ActionHandler.Type.factory from JSON against a stub server
 * and the shadowed notification and activity APIs. run builds the first handler for one JSON
 * object, gives it the shared ActionHandlerContext and runs it on the calling thread, so its
 * effects can be asserted at once. The cases cover which types the factory accepts, expired
 * interstitials, replacement fields and push opt-out, the foreground-or-background strategy,
 * running after the task pool is shut down, a decide action chained from a decision answer, and a
 * config action that sends init.
 */
package com.nortafen.m2m.internal.actions;

import static com.nortafen.m2m.M2MBeaconMonitorTest.notifications;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.nortafen.AppTestRunner;
import com.nortafen.TestSupport;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.network.NetworkTask;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.M2MStubServer;

@RunWith(AppTestRunner.class)
public class ActionHandlerTest {
    private M2MStubServer server;
    private Application app;
    private ActionHandlerContext ctx;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        M2MBeaconMonitor.setContext(app);
        ctx = new ActionHandlerContext().androidContext(app);
        State.singleton().setPublisherNotifyTitle("dismissed");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void run(String json) throws Exception {
        // get(0) throws if the factory skipped the type, which fails the test.
        ActionHandler.Type.factory(new JSONObject(json)).get(0).setContext(ctx).run();
    }

    @Test
    public void factorySkipsUnknownAndEmptyTypes() throws Exception {
        // Of the six entries only lowercase decide and pub_link make handlers, kept in array
        // order: unknown, empty and absent types are skipped, and the skipped DECIDE shows that
        // matching is case-sensitive.
        List<ActionHandler> hs = ActionHandler.Type.factory(new JSONArray(
                "[{\"type\":\"nope\"},{\"type\":\"\"},{},{\"type\":\"DECIDE\"},{\"type\":\"decide\"},{\"type\":\"pub_link\"}]"));
        assertEquals(2, hs.size());
        assertTrue(hs.get(0) instanceof DecisionActionHandler);
        assertTrue(hs.get(1) instanceof PublisherLinkActionHandler);
        assertTrue(ActionHandler.Type.factory(new JSONObject("{\"type\":\"x\"}")).isEmpty());
        // A non-object element is not skipped; it makes the whole factory call throw
        // ActionHandlerFactoryException.
        try {
            ActionHandler.Type.factory(new JSONArray("[1]"));
            fail();
        } catch (ActionHandlerFactoryException expected) {
        }
    }

    @Test
    public void expiredInterstitialRunsDismissedAtOnce() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String rest = ",\"url\":\"http://ad.example/i\",\"tracking_pixels\":[\"http://px.example/p.gif\"],"
                + "\"dismissed\":{\"type\":\"pub_push\"}}";
        // Expired by age: the timestamp is 600 s in the past and the expiration is 600 s.
        run("{\"type\":\"disply_interstitial\",\"timestamp\":" + (now - 600) + ",\"expiration\":600" + rest);
        // Expired by date: expire_dtime equals now even though the age is zero.
        run("{\"type\":\"disply_interstitial\",\"timestamp\":" + now + ",\"expiration\":600,\"expire_dtime\":" + now + rest);
        // Each expired interstitial runs its dismissed pub_push at once, giving two notifications,
        // and it opens no page, defers nothing and leaves its tracking pixel unloaded within 200
        // ms.
        assertEquals(2, notifications(2).size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(State.singleton().getDeferredActionHandlers().isEmpty());
        Thread.sleep(200);
        assertTrue(server.requests("/p.gif").isEmpty());
    }

    @Test
    public void replacementFieldsOverwriteOnlyTheKeysAnActionHas() throws Exception {
        // The replacement object holds only a title, so the action's title x becomes T and its
        // message m is kept.
        State.singleton().setActionHandlerReplacementFields(new JSONObject("{\"title\":\"T\"}"));
        // Building a Result from a server answer is enough to run the actions it contains.
        new NetworkTask.Result(app, new JSONObject("{\"actions\":{\"type\":\"local_push\",\"title\":\"x\",\"message\":\"m\"}}"));
        Notification n = notifications(1).get(0);
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("m", n.extras.getString(Notification.EXTRA_TEXT));
        // no local push once opted out
        M2MBeaconMonitor.setOptInForPush(false);
        // After the opt-out from push, this local_push posts nothing, so the notification count
        // stays at 1.
        run("{\"type\":\"local_push\",\"title\":\"y\"}");
        NotificationManager nm = (NotificationManager) app.getSystemService("notification");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void strategyAndLinksFollowTheForegroundFlag() throws Exception {
        String strategy = "{\"type\":\"strategy_switch\",\"foreground\":{\"type\":\"ad_deeplink\",\"url\":\"http://a.example/fg\"},"
                + "\"background\":[{\"type\":\"ad_deeplink\",\"url\":\"http://a.example/bg\"},{\"type\":\"pub_link\"}]}";
        // Not yet in the foreground, so no link opens and the background handlers are deferred in
        // order.
        run(strategy);
        assertNull(shadowOf(app).getNextStartedActivity());
        List<ActionHandler> deferred = State.singleton().getDeferredActionHandlers();
        assertEquals("http://a.example/bg", ((AdDeepLinkActionHandler) deferred.get(0)).getUrl());
        assertTrue(deferred.get(1) instanceof PublisherLinkActionHandler);
        // Clearing the deferred list first gives meaning to the emptiness check after the
        // foreground run.
        State.singleton().clearDeferredActionHandlers();
        State.singleton().setForeground(true);
        run(strategy);
        // In the foreground, the foreground handler opens its URL as an ACTION_VIEW activity and
        // nothing is deferred.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://a.example/fg", view.getDataString());
        assertTrue(State.singleton().getDeferredActionHandlers().isEmpty());
    }

    @Test
    public void handlersRunAfterRemoveAllTasksShutThePoolDown() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // Twenty-one tasks wait on a latch that is never counted down, so they are still occupying
        // the executor when removeAllTasks is called.
        for (int i = 0; i < 21; i++) {
            ExecutorUtil.executeTask(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                }
            });
        }
        ExecutorUtil.removeAllTasks();
        State.singleton().setForeground(true);
        // The handler runs on its own thread with a 10 s limit, so a hang fails the test with a
        // timeout instead of blocking the suite.
        FutureTask<Void> strategy = new FutureTask<Void>(() -> {
            run("{\"type\":\"strategy_switch\",\"foreground\":{\"type\":\"ad_deeplink\",\"url\":\"http://a.example/fg\"}}");
            return null;
        });
        new Thread(strategy).start();
        strategy.get(10, TimeUnit.SECONDS);
        assertEquals("http://a.example/fg", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Named as the real task, so ExecutorUtil holds one of each; waits after its answer is read. */
    static class AdvertiserDecisionNetTask extends com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask {
        private final M2MStubServer server;

        AdvertiserDecisionNetTask(M2MStubServer server, Request request) {
            super(request);
            this.server = server;
        }

        @Override
        protected Result onResponseSuccess(HttpResponse response) throws NetworkTask.Exception {
            // The real task handles the answer first, which runs its decide action; the wait then
            // keeps this task active for up to 5 s until a second decision request reaches the
            // server, and an interrupt only ends the wait early.
            Result result = super.onResponseSuccess(response);
            try {
                server.await("/advertiser/decision", 2, 5000);
            } catch (InterruptedException e) {
            }
            return result;
        }
    }

    @Test
    public void decideActionInADecisionAnswerSendsTheNextDecision() throws Exception {
        HashMap<String, String> keywords = new HashMap<String, String>();
        keywords.put("genre", "bluegrass");
        M2MBeaconMonitor.setTagKeywords(keywords);
        // The next decision answer succeeds and carries a decide action, which should cause a
        // second decision request.
        server.answerNext("/advertiser/decision", new JSONObject("{\"status\":{\"result\":1},\"actions\":{\"type\":\"decide\"}}"));
        ExecutorUtil.executeTask(new AdvertiserDecisionNetTask(server, new AdvertiserDecisionNetTask.Request(app)));
        M2MStubServer.Request next = server.await("/advertiser/decision", 2, 10000);
        assertNotNull(next);
        // The follow-up request carries the tag keywords set above, serialized as a JSON object.
        assertEquals("{\"genre\":\"bluegrass\"}", next.fields.get("keywords"));
    }

    @Test
    public void configActionForcesInit() throws Exception {
        // The stored init preference is set to the current epoch second before the config action
        // runs, and the /publisher/init request still follows.
        State.setInitIntervalPreference(app, System.currentTimeMillis() / 1000);
        run("{\"type\":\"config\"}");
        assertNotNull(server.await("/publisher/init", 1, 10000));
    }
}
