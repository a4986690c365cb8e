package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives today's steps (1306), a List of StepSyncBean handed on as an Object.
 */
public interface SyncStepJL2Callback extends DeviceDataCallback<Object> {
}
