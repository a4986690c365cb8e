package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.HrvSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;
import java.util.List;

/**
 * Receives stored HRV days (1290).
 */
public interface SyncHrvCallback extends DeviceDataCallback<List<HrvSyncBean>> {
}
