package com.example.blesdk.ble.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

/**
 * One advertisement seen by a scan: the device, its advert record and its signal strength.
 */
public class ScanResult {

    private final android.bluetooth.le.ScanResult result;

    public ScanResult(android.bluetooth.le.ScanResult result) {
        this.result = result;
    }

    public BluetoothDevice getDevice() {
        return result.getDevice();
    }

    public ScanRecord getScanRecord() {
        return result.getScanRecord();
    }

    public int getRssi() {
        return result.getRssi();
    }
}
