package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.DrinkReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the timed heart-rate setting (534).
 */
public interface TimedHeartRateCallback extends DeviceDataCallback<DrinkReminderBean> {
}
