package com.nortafen.m2m.internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.nortafen.m2m.internal.network.DeviceLogEntryNetTask;

public class IBeaconUtil {
	private static final String TAG = "vendor." + IBeaconUtil.class.getSimpleName();

	private final Context context;

	public IBeaconUtil(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Returns null when the device has no Bluetooth LE, else whether Bluetooth is on. Each answer
	 * counts as one check: once Bluetooth has been off for more than State.BLE_OBTAIN_TOL checks in
	 * a row, a "ble" device-log entry "unobtainable" is sent (once), and "restored" when it is on
	 * again.
	 */
	public Boolean verifyBluetooth() {
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return null;
		}
		final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null) {
			return null;
		}

		final State state = State.singleton();
		final boolean on = adapter.isEnabled();
		if (on) {
			state.setBleLastObtained(context, 0);
			if (!state.isBleObtainable(context)) {
				state.setBleObtainable(context, true);
				M2MServiceUtil.sendDeviceLogEntry(context, DeviceLogEntryNetTask.TYPE_BLE, DeviceLogEntryNetTask.DATA_BLE_RESTORED);
			}
		} else {
			final int checks = state.getBleLastObtained(context) + 1;
			state.setBleLastObtained(context, checks);
			if (checks > State.BLE_OBTAIN_TOL && state.isBleObtainable(context)) {
				Log.w(TAG, "Bluetooth is off");
				state.setBleObtainable(context, false);
				M2MServiceUtil.sendDeviceLogEntry(context, DeviceLogEntryNetTask.TYPE_BLE, DeviceLogEntryNetTask.DATA_BLE_UNOBTAINABLE);
			}
		}
		return Boolean.valueOf(on);
	}
}
