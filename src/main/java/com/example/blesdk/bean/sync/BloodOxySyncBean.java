package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * One day of blood-oxygen samples. time is local midnight in epoch seconds.
 */
public class BloodOxySyncBean {

    private long time;
    private int itemCount;
    private List<BloodOxyItemBean> items;

    public void setTime(long time) {
        this.time = time;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public List<BloodOxyItemBean> getItems() {
        return items;
    }

    public void setItems(List<BloodOxyItemBean> items) {
        this.items = items;
    }
}
