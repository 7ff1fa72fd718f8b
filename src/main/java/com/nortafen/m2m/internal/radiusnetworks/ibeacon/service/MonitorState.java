package com.nortafen.m2m.internal.radiusnetworks.ibeacon.service;

import com.nortafen.m2m.internal.data.IBeacon;

/**
 * One visit of one beacon: it stays inside while the beacon is seen again within
 * INSIDE_EXPIRATION_MILLIS of its last sighting.
 */
public class MonitorState {
	/** Set from the config's monitor_expire_seconds by M2MServiceUtil.updateServiceState. */
	public static long INSIDE_EXPIRATION_MILLIS = 30000L;

	private IBeacon beacon;
	private long lastSeenTime;

	public MonitorState(IBeacon beacon, long now) {
		markInside(beacon, now);
	}

	/** A new sighting of the same beacon: keeps the visit going. */
	public void markInside(IBeacon latest, long now) {
		beacon = latest;
		lastSeenTime = now;
	}

	/** Times are SystemClock.elapsedRealtime() values. */
	public boolean isExpired(long now) {
		return now - lastSeenTime > INSIDE_EXPIRATION_MILLIS;
	}

	/** The last sighting. */
	public IBeacon getBeacon() {
		return beacon;
	}
}
