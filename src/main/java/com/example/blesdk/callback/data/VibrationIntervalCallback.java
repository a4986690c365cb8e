package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the vibration interval in ms (643).
 */
public interface VibrationIntervalCallback extends DeviceDataCallback<Integer> {
}
