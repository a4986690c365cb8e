package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the counter reset mode (640).
 */
public interface MuslimCountResetModeCallback extends DeviceDataCallback<Integer> {
}
