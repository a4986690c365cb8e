package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.HrReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the heart-rate alert setting (633).
 */
public interface HrReminderCallback extends DeviceDataCallback<HrReminderBean> {
}
