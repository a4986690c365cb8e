package com.example.blesdk.callback;

import com.example.blesdk.ble.bean.BleDevice;

/**
 * Hears the rings a scan finds and the end of the scan.
 */
public interface ScanDeviceCallback {

    void onScanDevice(BleDevice device);

    void onScanFinish();

    void onError(int errorCode, Exception exception);
}
