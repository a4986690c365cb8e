/*
 * Holds one night of sleep as plain fields and the stage list. Nothing here checks that
 * totalSleepTime matches the sum of the stages' lengths or the span from asleepTime to awakeTime.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

/**
  * One night of sleep: total minutes, fall-asleep and wake times and the stages; times are epoch
  * seconds.
 */
public class SleepSyncBean {

    /**
     * Minutes, kept as an int, unlike the long epoch-second fields beside it.
     */
    private int totalSleepTime;
    private long asleepTime;
    private long awakeTime;
    private long time;
    /**
     * Stages in the order the writer gives them; null until setItems is called.
     */
    private List<SleepItemBean> items;

    public int getTotalSleepTime() {
        return totalSleepTime;
    }

    public long getAsleepTime() {
        return asleepTime;
    }

    public long getAwakeTime() {
        return awakeTime;
    }

    public long getTime() {
        return time;
    }

    public List<SleepItemBean> getItems() {
        return items;
    }

    public void setTotalSleepTime(int totalSleepTime) {
        this.totalSleepTime = totalSleepTime;
    }

    public void setAsleepTime(long asleepTime) {
        this.asleepTime = asleepTime;
    }

    public void setAwakeTime(long awakeTime) {
        this.awakeTime = awakeTime;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setItems(List<SleepItemBean> items) {
        this.items = items;
    }
}
