package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BindInfoBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the bind information (769).
 */
public interface BindInfoCallback extends DeviceDataCallback<BindInfoBean> {
}
