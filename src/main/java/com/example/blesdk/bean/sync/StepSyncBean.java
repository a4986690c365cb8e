/*
 * Holds today's step totals alongside the per-interval items. The totals, itemCount and items are
 * each set on their own, so nothing here makes totalSteps equal the sum of the items' steps or
 * itemCount equal the list's size. A reader takes the totals straight from their getters and the
 * per-interval detail from getItems.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * Today's steps (1306): day totals and the per-interval items; time is epoch seconds.
 */
public class StepSyncBean {

    /**
     * Length of the interval the items are split by; this class never uses it to place or count
     * them.
     */
    private int activityDataInterval;
    private long time;
    private String date;
    private String hour;
    private int totalSteps;
    private int totalCalorie;
    private int totalDistance;
    private int itemCount;
    /**
     * Null until setItems is called.
     */
    private List<StepItemBean> items;

    public int getActivityDataInterval() {
        return activityDataInterval;
    }

    public void setActivityDataInterval(int activityDataInterval) {
        this.activityDataInterval = activityDataInterval;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    public int getTotalCalorie() {
        return totalCalorie;
    }

    public void setTotalCalorie(int totalCalorie) {
        this.totalCalorie = totalCalorie;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(int totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public List<StepItemBean> getItems() {
        return items;
    }

    public void setItems(List<StepItemBean> items) {
        this.items = items;
    }
}
