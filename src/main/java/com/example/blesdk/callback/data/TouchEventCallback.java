package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives a touch event (1030): {key type, touch type}.
 */
public interface TouchEventCallback extends DeviceDataCallback<int[]> {
}
