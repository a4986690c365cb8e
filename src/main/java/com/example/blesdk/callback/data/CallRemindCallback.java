package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the call-reminder event (1539).
 */
public interface CallRemindCallback extends DeviceDataCallback<Integer> {
}
