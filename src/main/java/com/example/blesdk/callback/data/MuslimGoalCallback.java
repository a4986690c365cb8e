package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.MuslimGoalModeBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the counter goal and mode (608).
 */
public interface MuslimGoalCallback extends DeviceDataCallback<MuslimGoalModeBean> {
}
