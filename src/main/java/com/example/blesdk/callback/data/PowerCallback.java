package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.PowerBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the battery level (515).
 */
public interface PowerCallback extends DeviceDataCallback<PowerBean> {
}
