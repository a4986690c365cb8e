package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the count-reminder interval (644).
 */
public interface CountReminderIntervalCallback extends DeviceDataCallback<Integer> {
}
