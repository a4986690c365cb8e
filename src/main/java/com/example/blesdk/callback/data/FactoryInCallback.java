package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.FactoryInBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the factory-mode switch (615).
 */
public interface FactoryInCallback extends DeviceDataCallback<FactoryInBean> {
}
