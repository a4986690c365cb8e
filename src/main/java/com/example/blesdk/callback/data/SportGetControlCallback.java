package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.NewSportBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the workout state asked for with a READ of 1540.
 */
public interface SportGetControlCallback extends DeviceDataCallback<NewSportBean> {
}
