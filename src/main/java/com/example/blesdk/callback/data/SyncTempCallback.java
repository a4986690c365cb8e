package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.BodyTempSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;
import java.util.List;

/**
 * Receives stored body-temperature days (1288).
 */
public interface SyncTempCallback extends DeviceDataCallback<List<BodyTempSyncBean>> {
}
