package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.DrinkReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the timed body-temperature setting (539).
 */
public interface TimedBodyTemperatureCallback extends DeviceDataCallback<DrinkReminderBean> {
}
