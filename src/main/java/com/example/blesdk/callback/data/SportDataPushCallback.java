package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.SportDataPushBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives live workout figures (547, 628).
 */
public interface SportDataPushCallback extends DeviceDataCallback<SportDataPushBean> {
}
