package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BrightScreenBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the raise-to-wake setting (524).
 */
public interface BrightCallback extends DeviceDataCallback<BrightScreenBean> {
}
