package com.nortafen.m2m.internal;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.nortafen.m2m.geofence.GeofencingBroadcastReceiver;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.IBeaconNotifyExitNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyWildNetTask;
import com.nortafen.m2m.internal.network.QaStateChangeNetTask;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.service.MonitorState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Scans for iBeacons while started. The first sighting of a beacon in a visit is reported: to
 * /i-beacon/notify when its uuid is one of the config's proximity uuids, else to
 * /i-beacon/notify-wild. A visit ends when the beacon has not been seen for
 * MonitorState.INSIDE_EXPIRATION_MILLIS; a known beacon's end is reported to /i-beacon/notify-exit
 * once a notify has succeeded. Every change of the state goes to /qa/state-change.
 */
public class IBeaconConsumerService extends Service {
	private static final String TAG = "vendor." + IBeaconConsumerService.class.getSimpleName();

	/** How often the visits are checked for expiry. */
	private static final long EXPIRY_CHECK_MILLIS = 1000L;

	public enum State {
		/** Not scanning. */
		STOPPED,
		/** Scanning, no known beacon in range. */
		MONITORING,
		/** Scanning, inside a known beacon's region. */
		INSIDE;

		public boolean isStarted() {
			return this != STOPPED;
		}
	}

	private static volatile State state = State.STOPPED;

	/** The visits going on, by uuid, major, minor and MAC address. */
	private final Map<String, MonitorState> visits = new HashMap<String, MonitorState>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothLeScanner scanner;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			onSighting(result);
		}
	};

	private final Runnable expiryCheck = new Runnable() {
		@Override
		public void run() {
			expireVisits();
			handler.postDelayed(this, EXPIRY_CHECK_MILLIS);
		}
	};

	public static void startService(Context context) {
		context.startService(new Intent(context, IBeaconConsumerService.class));
	}

	public static void stopService(Context context) {
		context.stopService(new Intent(context, IBeaconConsumerService.class));
	}

	public static State getState() {
		return state;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!state.isStarted()) {
			final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
			// Null while Bluetooth is off.
			scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
			if (scanner == null) {
				Log.w(TAG, "Bluetooth LE scanner unavailable, not monitoring");
				stopSelf();
				return START_NOT_STICKY;
			}
			scanner.startScan(scanCallback);
			handler.postDelayed(expiryCheck, EXPIRY_CHECK_MILLIS);
			changeState(State.MONITORING);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(expiryCheck);
		if (scanner != null) {
			scanner.stopScan(scanCallback);
			scanner = null;
			visits.clear();
			changeState(State.STOPPED);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void onSighting(ScanResult result) {
		final ScanRecord record = result.getScanRecord();
		final IBeacon beacon = record == null ? null : IBeacon.fromScanData(
				record.getManufacturerSpecificData(IBeacon.MANUFACTURER_ID), result.getRssi(),
				result.getDevice().getAddress(), System.currentTimeMillis());
		if (beacon == null) {
			return;
		}
		final long now = SystemClock.elapsedRealtime();
		final String key = beacon.getProximityUuid() + "/" + beacon.getMajor() + "/" + beacon.getMinor()
				+ "/" + beacon.getMacAddress();
		final MonitorState visit = visits.get(key);
		if (visit != null) {
			visit.markInside(beacon, now);
			return;
		}
		final boolean known = isKnown(beacon);
		// ExecutorUtil drops a notify while another of its kind runs: a later sighting tries again.
		if (ExecutorUtil.isNetworkTaskActive(known ? IBeaconNotifyNetTask.class : IBeaconNotifyWildNetTask.class)) {
			return;
		}
		visits.put(key, new MonitorState(beacon, now));

		final M2MSvcConfig config = M2MSvcConfig.instance(this);
		final IBeaconNotifyNetTask.Request request = new IBeaconNotifyNetTask.Request(getApplicationContext(),
				config.getInstanceId(), config.getInstanceIdSignature(), Collections.singletonList(beacon));
		if (known) {
			ExecutorUtil.executeTask(new IBeaconNotifyNetTask(request));
			changeState(State.INSIDE);
		} else {
			ExecutorUtil.executeTask(new IBeaconNotifyWildNetTask(request));
		}
	}

	private void expireVisits() {
		final long now = SystemClock.elapsedRealtime();
		final M2MSvcConfig config = M2MSvcConfig.instance(this);
		boolean inside = false;
		for (Iterator<MonitorState> it = visits.values().iterator(); it.hasNext(); ) {
			final MonitorState visit = it.next();
			final boolean known = isKnown(visit.getBeacon());
			if (!visit.isExpired(now)) {
				inside |= known;
			} else {
				it.remove();
				if (known && GeofencingBroadcastReceiver.getShouldSendNotifyExit()) {
					ExecutorUtil.executeTask(new IBeaconNotifyExitNetTask(new IBeaconNotifyExitNetTask.Request(
							getApplicationContext(), config.getInstanceId(), config.getInstanceIdSignature(),
							visit.getBeacon())));
				}
			}
		}
		changeState(inside ? State.INSIDE : State.MONITORING);
	}

	private boolean isKnown(IBeacon beacon) {
		final List<String> uuids = M2MSvcConfig.instance(this).getProximityUuids();
		// The init answer refills the list from another thread.
		synchronized (uuids) {
			for (String uuid : uuids) {
				if (uuid.equalsIgnoreCase(beacon.getProximityUuid())) {
					return true;
				}
			}
		}
		return false;
	}

	private void changeState(State newState) {
		final State lastState = state;
		state = newState;
		if (lastState != newState) {
			final M2MSvcConfig config = M2MSvcConfig.instance(this);
			ExecutorUtil.executeTask(new QaStateChangeNetTask(new QaStateChangeNetTask.Request(getApplicationContext(),
					config.getInstanceId(), config.getInstanceIdSignature(), lastState, newState)));
		}
	}
}
