package com.example.blesdk.callback.status;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives music-control events (1026).
 */
public interface MusicPushSettingCallback extends DeviceDataCallback<Integer> {
}
