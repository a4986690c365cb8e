package com.example.blesdk.callback.status;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the answer to a live-measurement switch (1545).
 */
public interface HealthDataControlCallback extends DeviceDataCallback<Integer> {
}
