package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.BloodOxySyncBean;
import com.example.blesdk.blering.DeviceDataCallback;
import java.util.List;

/**
 * Receives stored blood-oxygen days (1289).
 */
public interface SyncBoCallback extends DeviceDataCallback<List<BloodOxySyncBean>> {
}
