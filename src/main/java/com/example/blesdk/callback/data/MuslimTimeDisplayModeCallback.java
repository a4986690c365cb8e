package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the time display mode (639).
 */
public interface MuslimTimeDisplayModeCallback extends DeviceDataCallback<Integer> {
}
