package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.DrinkReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the timed blood-oxygen setting (549).
 */
public interface TimedBloodOxygenCallback extends DeviceDataCallback<DrinkReminderBean> {
}
