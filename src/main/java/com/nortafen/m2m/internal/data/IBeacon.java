package com.nortafen.m2m.internal.data;

// SHELL (issue 5)
public class IBeacon {
    public IBeacon(IBeacon other) {
    }

    public String getProximityUuid() { return null; }
    public int getMajor() { return 0; }
    public int getMinor() { return 0; }
    public int getRssi() { return 0; }
    public int getTxPower() { return 0; }
    public long getTimestamp() { return 0; }
    public String getMacAddress() { return null; }
}
