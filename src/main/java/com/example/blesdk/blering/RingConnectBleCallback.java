package com.example.blesdk.blering;

import com.example.blesdk.bean.function.SupportMenuBean;
import com.example.blesdk.ble.bean.BleDevice;

/**
 * The link's progress for the app: connecting, connected, failed or lost, and the function menu
 * that makes the ring ready.
 */
public interface RingConnectBleCallback {

    void onRingConnecting(BleDevice device);

    void onRingConnected(BleDevice device);

    void onRingConnectFailed(BleDevice device, RingBleError error);

    void onRingDidFunctionMenu(BleDevice device, SupportMenuBean menu);
}
