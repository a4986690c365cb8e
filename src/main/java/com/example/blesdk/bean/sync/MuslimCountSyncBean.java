package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * One day of counter readings, with the day total. time is local midnight in epoch seconds.
 */
public class MuslimCountSyncBean {

    private long time;
    private int itemCount;
    private List<MuslimCountItemBean> items;
    private int totalCount;

    public void setTime(long time) {
        this.time = time;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setItems(List<MuslimCountItemBean> items) {
        this.items = items;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
