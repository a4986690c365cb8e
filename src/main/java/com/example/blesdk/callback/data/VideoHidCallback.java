package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.VideoHidBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the remote-control setting (612).
 */
public interface VideoHidCallback extends DeviceDataCallback<VideoHidBean> {
}
