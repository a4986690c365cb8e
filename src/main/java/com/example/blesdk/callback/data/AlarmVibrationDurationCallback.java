package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the alarm vibration length in seconds (642).
 */
public interface AlarmVibrationDurationCallback extends DeviceDataCallback<Integer> {
}
