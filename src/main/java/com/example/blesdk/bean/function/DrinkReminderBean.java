/*
 * Holds a timed setting; DHBleSdk.timed turns it into six bytes in the order switch, start hour,
 * start minute, end hour, end minute, interval, each passed through toByte.
 */
package com.example.blesdk.bean.function;

/**
  * A timed setting (drink reminder and the timed measurements): switch, days, daily window and
  * interval in minutes.
 */
public class DrinkReminderBean {

    /**
     * Sent as 1 when true and 0 when false.
     */
    private boolean open;
    private int[] repeatModel;
    private int startHour;
    private int startMin;
    private int endHour;
    private int endMin;
    /**
     * Sent as a single byte, so an interval above 255 wraps: 300 minutes goes out as 44.
     */
    private int remindDuration;

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setRepeatModel(int[] repeatModel) {
        this.repeatModel = repeatModel;
    }

    /**
     * The hour and minute getters feed the bytes unchanged, so values out of the 0 to 23 and 0 to
     * 59 ranges reach the ring as given.
     */
    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMin() {
        return startMin;
    }

    public void setStartMin(int startMin) {
        this.startMin = startMin;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMin() {
        return endMin;
    }

    public void setEndMin(int endMin) {
        this.endMin = endMin;
    }

    public int getRemindDuration() {
        return remindDuration;
    }

    public void setRemindDuration(int remindDuration) {
        this.remindDuration = remindDuration;
    }
}
