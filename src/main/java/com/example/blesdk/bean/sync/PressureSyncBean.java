package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * One day of stress samples. time is local midnight in epoch seconds.
 */
public class PressureSyncBean {

    private long time;
    private int itemCount;
    private List<PressureItemBean> items;

    public void setTime(long time) {
        this.time = time;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public List<PressureItemBean> getItems() {
        return items;
    }

    public void setItems(List<PressureItemBean> items) {
        this.items = items;
    }
}
