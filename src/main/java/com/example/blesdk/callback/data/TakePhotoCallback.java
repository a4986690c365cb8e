package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the ring's camera-shutter event (1537).
 */
public interface TakePhotoCallback extends DeviceDataCallback<Integer> {
}
