package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.SportResultBean;
import com.example.blesdk.blering.DeviceDataCallback;
import java.util.List;

/**
 * Receives stored workout records (1308).
 */
public interface Sport3ResultCallback extends DeviceDataCallback<List<SportResultBean>> {
}
