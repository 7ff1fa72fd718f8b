package com.nortafen.m2m.internal.data;

/**
 * One sighting of an iBeacon: what it advertises (proximity uuid, major, minor, tx power) and what
 * the scan saw (signal strength, the device's MAC address, the time in milliseconds, or -1 when not
 * recorded).
 */
public class IBeacon {

	/** The company id under which Apple's manufacturer data carries the iBeacon advertisement. */
	public static final int MANUFACTURER_ID = 0x004C;

	private final String proximityUuid;
	private final int major;
	private final int minor;
	private final int txPower;
	private final int rssi;
	private final String macAddress;
	private final long timestamp;

	public IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi, String macAddress, long timestamp) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.txPower = txPower;
		this.rssi = rssi;
		this.macAddress = macAddress;
		this.timestamp = timestamp;
	}

	public IBeacon(IBeacon other) {
		this(other.proximityUuid, other.major, other.minor, other.txPower, other.rssi, other.macAddress, other.timestamp);
	}

	/**
	 * Reads Apple's manufacturer data (company id 0x004C, already stripped): type 0x02, length
	 * 0x15, a 16-byte proximity uuid, major and minor (2 bytes each, big-endian) and the signed tx
	 * power at 1 m. Returns null for any other manufacturer data, or none.
	 */
	public static IBeacon fromScanData(byte[] data, int rssi, String macAddress, long timestamp) {
		if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
			return null;
		}
		StringBuilder uuid = new StringBuilder();
		for (int i = 2; i < 18; i++) {
			if (i == 6 || i == 8 || i == 10 || i == 12) {
				uuid.append('-');
			}
			uuid.append(String.format("%02x", data[i] & 0xff));
		}
		int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
		int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
		return new IBeacon(uuid.toString(), major, minor, data[22], rssi, macAddress, timestamp);
	}

	public String getProximityUuid() { return proximityUuid; }
	public int getMajor() { return major; }
	public int getMinor() { return minor; }
	public int getRssi() { return rssi; }
	public int getTxPower() { return txPower; }
	public long getTimestamp() { return timestamp; }
	public String getMacAddress() { return macAddress; }

	@Override
	public String toString() {
		return proximityUuid + " " + major + " " + minor + " " + macAddress;
	}
}
