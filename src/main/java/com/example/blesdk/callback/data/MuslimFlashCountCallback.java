package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.MuslimFlashCountBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Receives the counter flash counts (627).
 */
public interface MuslimFlashCountCallback extends DeviceDataCallback<MuslimFlashCountBean> {
}
