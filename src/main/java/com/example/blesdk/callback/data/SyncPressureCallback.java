package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.PressureSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;
import java.util.List;

/**
 * Receives stored stress days (1293).
 */
public interface SyncPressureCallback extends DeviceDataCallback<List<PressureSyncBean>> {
}
