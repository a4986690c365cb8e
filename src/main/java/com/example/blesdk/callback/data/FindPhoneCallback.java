package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the ring's find-phone request.
 */
public interface FindPhoneCallback extends DeviceDataCallback<Integer> {
}
