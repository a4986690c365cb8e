package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.SensorRawDataBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives live raw sensor data (763).
 */
public interface SensorRawDataCallback extends DeviceDataCallback<SensorRawDataBean> {
}
