package com.example.blesdk.callback.status;

import com.example.blesdk.bean.sync.NewSportBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives workout control from the ring (1540).
 */
public interface SportControlCallback extends DeviceDataCallback<NewSportBean> {
}
