package com.example.blesdk.callback.status;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the answer to a call-reminder control (1034).
 */
public interface RemindCallControlCallback extends DeviceDataCallback<Integer> {
}
