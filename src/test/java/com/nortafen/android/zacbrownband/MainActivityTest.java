package com.nortafen.android.zacbrownband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.nortafen.AppTestRunner;
import com.nortafen.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import stubserver.M2MStubServer;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    private M2MStubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launchStartsSdk() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);
        M2MStubServer.Request init = server.await("/publisher/init", 1, 10000);
        assertNotNull(init);
        assertEquals(MainActivity.INMARKET_PUSBLISHER_ID, init.fields.get("pub_id"));
    }
}
