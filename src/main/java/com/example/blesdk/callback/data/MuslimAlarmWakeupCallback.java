package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.MuslimAlarmWakeupBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the alarm wake-up history (629).
 */
public interface MuslimAlarmWakeupCallback extends DeviceDataCallback<MuslimAlarmWakeupBean> {
}
