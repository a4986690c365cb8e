package com.example.blesdk.bean.function;

import java.util.HashMap;
import java.util.List;

/**
  * Alarm wake-up history (629): one map per record with the keys "time" (epoch seconds) and
  * "wakeup".
 */
public class MuslimAlarmWakeupBean {

    private List<HashMap<String, Long>> list;

    public void setList(List<HashMap<String, Long>> list) {
        this.list = list;
    }
}
