package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.DrinkReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the timed HRV setting (618).
 */
public interface TimedHrvCallback extends DeviceDataCallback<DrinkReminderBean> {
}
