/*
 * Runs IBeaconConsumerService under Robolectric against a stub server, feeding it fake BLE scan
 * results and moving the main looper's clock forward to check the notify, notify-exit, notify-wild
 * and state-change requests. Each setUp turns Bluetooth LE on, clears the notify-exit flag, starts
 * monitoring through M2MBeaconMonitor and builds the service from the start intent it queued;
 * tearDown destroys the service and stops the server. see hands one scan result to the service's
 * registered callback, idle advances time so expiries and timeouts fire, and stateChanges collects
 * the reported transitions.
 */
package com.nortafen.m2m.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.nortafen.AppTestRunner;
import com.nortafen.TestSupport;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.geofence.GeofencingBroadcastReceiver;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.IBeaconNotifyNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyWildNetTask;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.M2MStubServer;

@RunWith(AppTestRunner.class)
public class IBeaconConsumerServiceTest {
    private static final String MAC = "00:11:22:33:44:55";
    private M2MStubServer server;
    private Application app;
    private ServiceController<IBeaconConsumerService> service;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        GeofencingBroadcastReceiver.setShouldSendNotifyExit(false);
        M2MBeaconMonitor.setContext(app);
        M2MBeaconMonitor.startService("pub-5", null);
        service = Robolectric.buildService(IBeaconConsumerService.class, awaitStarted()).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    /**
     * Polls the shadow application's started-service queue for up to 500 × 20 ms, about 10 s,
     * since the start intent may be queued after startService returns; other started services are
     * consumed along the way, and null comes back on timeout.
     */
    private Intent awaitStarted() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(IBeaconConsumerService.class.getName())) {
                return started;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static void see(String uuid, String mac, int rssi) {
        UUID u = UUID.fromString(uuid);
        // Builds a 27-byte advertisement from six fixed header bytes, the 16 UUID bytes, major 1,
        // minor 2 and a tx-power byte of -59 (6 + 16 + 2 + 2 + 1 = 27); major and minor are the
        // [1][2] in the request field names asserted below.
        byte[] adv = ByteBuffer.allocate(27).put(new byte[] {26, (byte) 0xff, 0x4c, 0, 2, 0x15})
                .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) 2).put((byte) -59).array();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Takes the first scan callback the service registered with the shadow scanner; next()
        // throws if scanning has not registered one.
        ScanCallback cb = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        cb.onScanResult(1, new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(adv), rssi, 0));
    }

    private static void idle(int seconds) {
        // Advances the main looper's fake clock so delayed main-thread work runs without real
        // waiting.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private List<String> stateChanges() {
        List<String> ret = new ArrayList<String>();
        for (M2MStubServer.Request r : server.requests("/qa/state-change")) {
            ret.add(r.fields.get("lastState") + ">" + r.fields.get("newState"));
        }
        // Sorted so the comparison does not depend on the order in which the requests arrived.
        Collections.sort(ret);
        return ret;
    }

    @Test
    public void knownBeaconVisitNotifiesOnceThenExits() throws Exception {
        String known = M2MStubServer.PROXIMITY_UUIDS[0];
        see(known, MAC, -60);
        M2MStubServer.Request notify = server.await("/i-beacon/notify", 1, 10000);
        assertEquals("-60", notify.fields.get("ibeacon[" + known + "][1][2][signal]"));
        while (ExecutorUtil.isNetworkTaskActive(IBeaconNotifyNetTask.class)) Thread.sleep(10);
        idle(20);
        see(known, MAC, -61); // same visit: no notify, and the visit lasts 30 s from here
        idle(20);
        // Twenty seconds after the -61 sighting the visit is still inside, so no notify-exit
        // arrives within 300 ms.
        assertNull(server.await("/i-beacon/notify-exit", 1, 300));
        // Eleven more seconds make 31 since the last sighting, past the 30 s window, so the exit
        // is sent while the visit still counts only one notify.
        idle(11);
        assertNotNull(server.await("/i-beacon/notify-exit", 1, 10000));
        assertEquals(1, server.requests("/i-beacon/notify").size());
        see(known, MAC, -60); // a new visit
        assertNotNull(server.await("/i-beacon/notify", 2, 10000));
        service.destroy();
        // Destroying the service reports the fifth state change; the sleep lets any extra one
        // arrive before the sorted list is compared: the start, two visits entering, one exit and
        // the stop on destroy.
        assertNotNull(server.await("/qa/state-change", 5, 10000));
        Thread.sleep(300);
        assertEquals(Arrays.asList("INSIDE>MONITORING", "INSIDE>STOPPED", "MONITORING>INSIDE",
                "MONITORING>INSIDE", "STOPPED>MONITORING"), stateChanges());
    }

    @Test
    public void beaconSeenWhileANotifyRunsIsNotifiedLater() throws Exception {
        see(M2MStubServer.PROXIMITY_UUIDS[0], MAC, -60);
        // A second beacon with the same UUID but another MAC is seen while the first notify is
        // still under way, so only one notify is awaited here.
        see(M2MStubServer.PROXIMITY_UUIDS[0], "00:11:22:33:44:66", -60);
        assertNotNull(server.await("/i-beacon/notify", 1, 10000));
        while (ExecutorUtil.isNetworkTaskActive(IBeaconNotifyNetTask.class)) Thread.sleep(10);
        // Once the first notify task has finished, seeing the second beacon again produces the
        // second notify.
        see(M2MStubServer.PROXIMITY_UUIDS[0], "00:11:22:33:44:66", -60);
        assertNotNull(server.await("/i-beacon/notify", 2, 10000));
    }

    @Test
    public void wildBeaconIsReportedWithALocationAndNeverExits() throws Exception {
        // Exit notices are turned on here, so the later check shows that a wild beacon gets none
        // even when they are allowed.
        GeofencingBroadcastReceiver.setShouldSendNotifyExit(true);
        see("11111111-2222-3333-4444-555555555555", "AA:BB:CC:DD:EE:FF", -70);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The wild report waits for a location, so the test polls up to 10 s for the service's
        // location listener before it simulates a fix.
        for (int i = 0; i < 500 && shadowOf(lm).getLocationUpdateListeners().isEmpty(); i++) Thread.sleep(20);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(37.7749);
        loc.setLongitude(-122.4194);
        shadowOf(lm).simulateLocation(loc);
        M2MStubServer.Request wild = server.await("/i-beacon/notify-wild", 1, 10000);
        assertEquals("37.7749", wild.fields.get("lat"));
        // Wild field names carry the MAC after major and minor, unlike the field names of a
        // known-beacon notify.
        assertEquals("-70", wild.fields.get("ibeacon[11111111-2222-3333-4444-555555555555][1][2][AA:BB:CC:DD:EE:FF][signal]"));
        idle(31);
        assertNull(server.await("/i-beacon/notify-exit", 1, 500));
        assertEquals(0, server.requests("/i-beacon/notify").size());
        // The only transition is the start of monitoring; a wild sighting does not move the
        // service to INSIDE.
        assertEquals(Arrays.asList("STOPPED>MONITORING"), stateChanges());
    }

    @Test
    public void wildBeaconWithoutAFixGivesUpAfterAMinuteSoTheNextIsReported() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        see("11111111-2222-3333-4444-555555555555", "AA:BB:CC:DD:EE:FF", -70);
        for (int i = 0; i < 500 && shadowOf(lm).getLocationUpdateListeners().isEmpty(); i++) Thread.sleep(20);
        // Sixty-one seconds without a fix pass the one-minute limit, after which the location
        // listener is removed and the wild task ends.
        idle(61);
        for (int i = 0; i < 500 && ExecutorUtil.isNetworkTaskActive(IBeaconNotifyWildNetTask.class); i++) Thread.sleep(20);
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
        // A different MAC is used so the report below can only come from this second sighting.
        see("11111111-2222-3333-4444-555555555555", "AA:BB:CC:DD:EE:00", -71);
        for (int i = 0; i < 500 && shadowOf(lm).getLocationUpdateListeners().isEmpty(); i++) Thread.sleep(20);
        shadowOf(lm).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        M2MStubServer.Request wild = server.await("/i-beacon/notify-wild", 1, 10000);
        assertEquals("-71", wild.fields.get("ibeacon[11111111-2222-3333-4444-555555555555][1][2][AA:BB:CC:DD:EE:00][signal]"));
    }

    @Test
    public void monitoringFollowsForegroundAndBackgroundFlags() throws Exception {
        // With background monitoring off, going to the background stops the consumer service.
        M2MSvcConfig.instance(app).setBackground(false);
        M2MBeaconMonitor.onBackground();
        assertEquals(IBeaconConsumerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(IBeaconConsumerService.State.STOPPED, IBeaconConsumerService.getState());
        // After destroy the service leaves no scan callback registered with the scanner.
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
        M2MBeaconMonitor.onForeground();
        service = Robolectric.buildService(IBeaconConsumerService.class, awaitStarted()).create().startCommand(0, 1);
        assertEquals(IBeaconConsumerService.State.MONITORING, IBeaconConsumerService.getState());
        assertNotNull(server.await("/qa/state-change", 3, 10000));
        Thread.sleep(300);
        // The sorted list holds the stop from this test plus two starts, one from setUp and one
        // after onForeground.
        assertEquals(Arrays.asList("MONITORING>STOPPED", "STOPPED>MONITORING", "STOPPED>MONITORING"), stateChanges());
    }
}
