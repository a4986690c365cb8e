package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.HealthDataSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives live health readings (548, 560, 561, 589, 590, 591, 595, 617, 620).
 */
public interface HealthDataBroCallback extends DeviceDataCallback<HealthDataSyncBean> {
}
