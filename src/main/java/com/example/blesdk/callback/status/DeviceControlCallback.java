package com.example.blesdk.callback.status;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the answer to a device control (546).
 */
public interface DeviceControlCallback extends DeviceDataCallback<Integer> {
}
