/*
 * Checks IBeacon.fromScanData, which turns manufacturer scan data into a beacon or null. adv
 * builds a 23-byte payload whose first two bytes are the given type and length, followed by fixed
 * beacon bytes.
 */
package com.nortafen.m2m.internal.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IBeaconTest {
    private static byte[] adv(int type, int length) {
        byte[] d = {(byte) type, (byte) length, (byte) 0xb9, 0x40, 0x7f, 0x30, (byte) 0xf5, (byte) 0xf8, 0x46, 0x6e,
                (byte) 0xaf, (byte) 0xf9, 0x25, 0x55, 0x6b, 0x57, (byte) 0xfe, 0x6d, (byte) 0xff, (byte) 0xfe, 0x00, 0x07,
                (byte) 0xc5};
        return d;
    }

    @Test
    public void readsAppleIBeaconData() {
        IBeacon b = IBeacon.fromScanData(adv(0x02, 0x15), -71, "AA:BB:CC:DD:EE:FF", 5L);
        assertEquals("b9407f30-f5f8-466e-aff9-25556b57fe6d", b.getProximityUuid());
        // 65534 is above the signed short range, so the major bytes are read as unsigned.
        assertEquals(65534, b.getMajor());
        assertEquals(7, b.getMinor());
        assertEquals(-59, b.getTxPower());
        assertEquals(-71, b.getRssi());
        assertEquals("AA:BB:CC:DD:EE:FF", b.getMacAddress());
    }

    @Test
    public void otherManufacturerDataIsNoBeacon() {
        // Null data, another type and length, and a payload of only four bytes all give null, not
        // an exception.
        assertNull(IBeacon.fromScanData(null, -71, "m", 5L));
        assertNull(IBeacon.fromScanData(adv(0x10, 0x05), -71, "m", 5L));
        assertNull(IBeacon.fromScanData(new byte[] {0x02, 0x15, 1, 2}, -71, "m", 5L));
    }
}
