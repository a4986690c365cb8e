package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the date format (542).
 */
public interface DateFormatCallback extends DeviceDataCallback<Integer> {
}
