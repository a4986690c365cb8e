package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.HrBoActualReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives a heart-rate or blood-oxygen alert raised by the ring (635).
 */
public interface HrBoActualReminderCallback extends DeviceDataCallback<HrBoActualReminderBean> {
}
