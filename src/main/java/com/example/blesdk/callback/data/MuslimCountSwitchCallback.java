package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the counter switch (632).
 */
public interface MuslimCountSwitchCallback extends DeviceDataCallback<Integer> {
}
