package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * One day of HRV samples. time is local midnight in epoch seconds.
 */
public class HrvSyncBean {

    private long time;
    private int itemCount;
    private List<HrvItemBean> items;

    public void setTime(long time) {
        this.time = time;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public List<HrvItemBean> getItems() {
        return items;
    }

    public void setItems(List<HrvItemBean> items) {
        this.items = items;
    }
}
