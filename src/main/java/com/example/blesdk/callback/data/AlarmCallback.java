package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.AlarmRemainderBean;
import com.example.blesdk.blering.DeviceDataCallback;
import java.util.List;

/**
 * Receives the alarm list (528).
 */
public interface AlarmCallback extends DeviceDataCallback<List<AlarmRemainderBean>> {
}
