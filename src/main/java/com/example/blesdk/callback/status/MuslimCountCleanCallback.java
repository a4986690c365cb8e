package com.example.blesdk.callback.status;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the answer to clearing the counter (623).
 */
public interface MuslimCountCleanCallback extends DeviceDataCallback<Integer> {
}
