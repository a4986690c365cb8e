package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BrightVibrationBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the vibration strength (523).
 */
public interface VibrationCountCallback extends DeviceDataCallback<BrightVibrationBean> {
}
