package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * One day of blood-sugar samples. time is local midnight in epoch seconds.
 */
public class BloodSugarSyncBean {

    private long time;
    private int itemCount;
    private List<BloodSugarItemBean> items;

    public void setTime(long time) {
        this.time = time;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setItems(List<BloodSugarItemBean> items) {
        this.items = items;
    }
}
