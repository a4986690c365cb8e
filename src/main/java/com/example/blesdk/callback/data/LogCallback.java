package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the ring's log (1291).
 */
public interface LogCallback extends DeviceDataCallback<Object> {
}
