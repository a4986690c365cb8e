package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BrightScreenLedBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the LED level (614).
 */
public interface BrightLedLevelCallback extends DeviceDataCallback<BrightScreenLedBean> {
}
