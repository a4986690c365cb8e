package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BrightScreenTimeBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the screen-on time (520, 626).
 */
public interface BrightTimeCallback extends DeviceDataCallback<BrightScreenTimeBean> {
}
