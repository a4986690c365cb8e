package com.example.blesdk.callback.status;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the answer to find-device (564).
 */
public interface FindDeviceControlCallback extends DeviceDataCallback<Integer> {
}
