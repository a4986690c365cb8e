package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * One day of body-temperature samples. time is local midnight in epoch seconds.
 */
public class BodyTempSyncBean {

    private long time;
    private int itemCount;
    private List<BodyTempItemBean> items;

    public void setTime(long time) {
        this.time = time;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setItems(List<BodyTempItemBean> items) {
        this.items = items;
    }
}
