package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.BloodPressSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;
import java.util.List;

/**
 * Receives stored blood-pressure days (1284).
 */
public interface SyncBpCallback extends DeviceDataCallback<List<BloodPressSyncBean>> {
}
