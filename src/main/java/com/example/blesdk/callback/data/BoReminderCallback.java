package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BoReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the blood-oxygen alert setting (634).
 */
public interface BoReminderCallback extends DeviceDataCallback<BoReminderBean> {
}
