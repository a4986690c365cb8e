package com.example.blesdk.ble.scan;

/**
 * Hears the results of a scan started through BluetoothLeScannerCompat.
 */
public abstract class ScanCallback {

    public abstract void onScanResult(int callbackType, ScanResult result);

    public void onScanFailed(int errorCode) {
    }
}
