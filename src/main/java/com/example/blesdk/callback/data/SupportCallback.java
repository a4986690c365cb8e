package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.SupportMenuBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the function menu (611).
 */
public interface SupportCallback extends DeviceDataCallback<SupportMenuBean> {
}
