package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.DrinkReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the timed stress setting (619).
 */
public interface TimedStressCallback extends DeviceDataCallback<DrinkReminderBean> {
}
