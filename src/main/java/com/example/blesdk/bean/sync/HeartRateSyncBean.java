package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * One day of heart-rate samples. time is local midnight in epoch seconds.
 */
public class HeartRateSyncBean {

    private long time;
    private int itemCount;
    private List<HeartRateItemBean> items;

    public void setTime(long time) {
        this.time = time;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public List<HeartRateItemBean> getItems() {
        return items;
    }

    public void setItems(List<HeartRateItemBean> items) {
        this.items = items;
    }
}
