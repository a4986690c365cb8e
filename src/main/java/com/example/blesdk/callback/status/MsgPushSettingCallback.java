package com.example.blesdk.callback.status;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the answer to a message push (1025).
 */
public interface MsgPushSettingCallback extends DeviceDataCallback<Integer> {
}
