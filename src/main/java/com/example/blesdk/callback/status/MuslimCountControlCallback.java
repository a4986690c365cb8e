package com.example.blesdk.callback.status;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the counter state (1552).
 */
public interface MuslimCountControlCallback extends DeviceDataCallback<Integer> {
}
