/*
 * Holds one screen-on reply in setter-only fields. Which of its two shapes it carries shows only
 * in which setters were called, since unset ints stay 0 and the string stays null.
 */
package com.example.blesdk.bean.function;

/**
  * Screen-on time (520, 626): seconds, and either a switch with a time window or the list of
  * offered durations.
 */
public class BrightScreenTimeBean {

    private int timeSecond;
    private int advanceIndex;
    private boolean open;
    private int startHour;
    private int startMin;
    private int endHour;
    private int endMin;
    /**
     * The offered durations arrive as one string, not a list, so a reader has to split it; it is
     * null until set.
     */
    private String durationNums;

    public void setTimeSecond(int timeSecond) {
        this.timeSecond = timeSecond;
    }

    public void setAdvanceIndex(int advanceIndex) {
        this.advanceIndex = advanceIndex;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public void setStartMin(int startMin) {
        this.startMin = startMin;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public void setEndMin(int endMin) {
        this.endMin = endMin;
    }

    public void setDurationNums(String durationNums) {
        this.durationNums = durationNums;
    }
}
