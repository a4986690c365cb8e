package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.SwitchStatusBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the message-notification switches (532).
 */
public interface SwitchStatusCallback extends DeviceDataCallback<SwitchStatusBean> {
}
