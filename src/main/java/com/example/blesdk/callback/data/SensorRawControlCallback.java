package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the raw-sensor switch state (762).
 */
public interface SensorRawControlCallback extends DeviceDataCallback<Integer> {
}
