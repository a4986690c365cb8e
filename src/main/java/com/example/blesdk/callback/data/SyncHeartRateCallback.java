package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.HeartRateSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;
import java.util.List;

/**
 * Receives stored heart-rate days (1283).
 */
public interface SyncHeartRateCallback extends DeviceDataCallback<List<HeartRateSyncBean>> {
}
