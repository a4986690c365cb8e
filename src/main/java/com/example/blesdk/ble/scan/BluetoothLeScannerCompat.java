/*
 * Wraps each SDK ScanCallback in a platform callback, starts the platform scan with it and records
 * the pair, so stopScan can hand the same platform callback back. startScan and stopScan are
 * synchronized on the single instance, so the map is never changed by two threads at once. The
 * adapter's scanner is looked up on every start and stop, so either call throws while Bluetooth is
 * off.
 */
package com.example.blesdk.ble.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs scans on the default adapter's BluetoothLeScanner and hands its results to the SDK's
 * ScanCallback.
 */
@SuppressLint("MissingPermission")
public final class BluetoothLeScannerCompat {

    private static final BluetoothLeScannerCompat INSTANCE = new BluetoothLeScannerCompat();

    /** The platform callback that stands for each SDK callback while its scan runs. */
    private final Map<ScanCallback, android.bluetooth.le.ScanCallback> running = new HashMap<>();

    private BluetoothLeScannerCompat() {
    }

    public static BluetoothLeScannerCompat getScanner() {
        return INSTANCE;
    }

    /** Throws IllegalStateException when Bluetooth is off (no scanner). */
    public synchronized void startScan(List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
        android.bluetooth.le.ScanCallback platform = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                // Each platform result is wrapped in a new SDK ScanResult.
                callback.onScanResult(callbackType, new ScanResult(result));
            }

            @Override
            public void onScanFailed(int errorCode) {
                callback.onScanFailed(errorCode);
            }
        };
        // The scan starts before the map entry is stored, so if startScan throws, nothing is
        // recorded.
        scanner().startScan(filters, settings.settings, platform);
        running.put(callback, platform);
    }

    public synchronized void stopScan(ScanCallback callback) {
        // Removing the entry first means a second stopScan for the same callback finds null and
        // does nothing.
        android.bluetooth.le.ScanCallback platform = running.remove(callback);
        if (platform != null) {
            scanner().stopScan(platform);
        }
    }

    private static BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("Bluetooth is off");
        }
        return scanner;
    }
}
