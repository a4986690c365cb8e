package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.MuslimCountSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;
import java.util.List;

/**
 * Receives stored counter days (1303).
 */
public interface SyncMuslimCountCallback extends DeviceDataCallback<List<MuslimCountSyncBean>> {
}
