package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.BloodSugarSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;
import java.util.List;

/**
 * Receives stored blood-sugar days (1296).
 */
public interface SyncBloodSugarCallback extends DeviceDataCallback<List<BloodSugarSyncBean>> {
}
