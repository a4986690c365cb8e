package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.FirmVersionBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the firmware version (516).
 */
public interface FirmwareCallback extends DeviceDataCallback<FirmVersionBean> {
}
