package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.DrinkReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the timed PPG setting (638).
 */
public interface TimedPPGCallback extends DeviceDataCallback<DrinkReminderBean> {
}
