package com.example.blesdk.callback.status;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the answer to the counter debug command (630).
 */
public interface MuslimCountDebugCallback extends DeviceDataCallback<Integer> {
}
