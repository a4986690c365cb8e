package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives a factory test result (2570): {test mode, result}.
 */
public interface FactoryTestCallback extends DeviceDataCallback<long[]> {
}
