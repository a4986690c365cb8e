package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.JLStepSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;
import java.util.List;

/**
 * Receives stored step records (1282).
 */
public interface SyncStepJLCallback extends DeviceDataCallback<List<JLStepSyncBean>> {
}
