package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.DrinkReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the timed blood-sugar setting (622).
 */
public interface TimedBloodSugarCallback extends DeviceDataCallback<DrinkReminderBean> {
}
