package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * One day of blood-pressure samples. time is local midnight in epoch seconds.
 */
public class BloodPressSyncBean {

    private long time;
    private int itemCount;
    private List<BloodPressItemBean> items;

    public void setTime(long time) {
        this.time = time;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setItems(List<BloodPressItemBean> items) {
        this.items = items;
    }
}
