/*
 * Checks IBeaconUtil's Bluetooth checks and the device-log entries they send to a stub server, and
 * that M2MBeaconMonitor starts the consumer service only while Bluetooth is usable. bluetooth
 * switches the shadow adapter with the LE feature present, and beaconServiceStarted drains the
 * queue of started services.
 */
package com.nortafen.m2m.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.nortafen.AppTestRunner;
import com.nortafen.TestSupport;
import com.nortafen.m2m.M2MBeaconMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.M2MStubServer;

@RunWith(AppTestRunner.class)
public class IBeaconUtilTest {
    private static final String LOG = "/device-log/entry";
    private M2MStubServer server;
    private Application app;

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

    private void bluetooth(boolean on) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    private boolean beaconServiceStarted() {
        boolean ret = false;
        // Draining the whole queue means each call reports only services started since the
        // previous call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            ret |= i.getComponent().getClassName().equals(IBeaconConsumerService.class.getName());
        }
        return ret;
    }

    @Test
    public void bluetoothOffIsReportedOnceAfterTheToleranceAndRestored() throws Exception {
        IBeaconUtil ibu = new IBeaconUtil(app);
        assertNull(ibu.verifyBluetooth()); // no Bluetooth LE
        bluetooth(false);
        M2MBeaconMonitor.startService("pub-5", null);
        // With the adapter off at start-up, the first device-log entry is of type ble with data
        // unobtainable, and publisher init still goes out.
        M2MStubServer.Request off = server.await(LOG, 1, 10000);
        assertEquals("ble", off.fields.get("type"));
        assertEquals("unobtainable", off.fields.get("data"));
        assertNotNull(server.await("/publisher/init", 1, 10000));
        // The pause gives a late start of the consumer service time to appear before the test
        // asserts that none happened.
        Thread.sleep(300);
        assertFalse(beaconServiceStarted());
        bluetooth(true);
        // Going to the foreground with Bluetooth back on logs restored as the second entry and
        // starts the service.
        M2MBeaconMonitor.onForeground();
        assertEquals("restored", server.await(LOG, 2, 10000).fields.get("data"));
        assertTrue(beaconServiceStarted());

        // One check off is within the tolerance; the next is reported, once.
        bluetooth(false);
        assertEquals(Boolean.FALSE, ibu.verifyBluetooth());
        assertNull(server.await(LOG, 3, 500));
        // The second failed check in a row sends the third entry.
        ibu.verifyBluetooth();
        assertEquals("unobtainable", server.await(LOG, 3, 10000).fields.get("data"));
        // A third failed check sends nothing more, since unobtainable was already reported.
        ibu.verifyBluetooth();
        assertNull(server.await(LOG, 4, 500));
    }
}
