package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.FactoryInBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the wearing hand (616).
 */
public interface WearHandCallback extends DeviceDataCallback<FactoryInBean> {
}
