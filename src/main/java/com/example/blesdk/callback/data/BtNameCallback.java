package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BtNameBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the Bluetooth name (613).
 */
public interface BtNameCallback extends DeviceDataCallback<BtNameBean> {
}
