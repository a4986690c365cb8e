package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.JLSleepSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;
import java.util.List;

/**
 * Receives stored sleep records (1285).
 */
public interface SyncSleepJLCallback extends DeviceDataCallback<List<JLSleepSyncBean>> {
}
