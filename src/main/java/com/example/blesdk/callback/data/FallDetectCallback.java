package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the fall-detection switch (637).
 */
public interface FallDetectCallback extends DeviceDataCallback<Integer> {
}
