package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BaseAnswerBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the login answer (770).
 */
public interface LoginDeviceCallback extends DeviceDataCallback<BaseAnswerBean> {
}
