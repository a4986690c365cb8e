package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.SensorHistoryRawBean;
import com.example.blesdk.blering.DeviceDataCallback;
import java.util.List;

/**
 * Receives stored raw sensor blocks (1310).
 */
public interface SensorHistoryRawCallback extends DeviceDataCallback<List<SensorHistoryRawBean>> {
}
