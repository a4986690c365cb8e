package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.DrinkReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the timed blood-pressure setting (636).
 */
public interface TimedBloodPressureCallback extends DeviceDataCallback<DrinkReminderBean> {
}
