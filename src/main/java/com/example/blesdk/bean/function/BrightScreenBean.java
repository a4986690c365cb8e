/*
 * Setter-only holder for the raise-to-wake reply; the window fields are int hours and minutes
 * stored as given.
 */
package com.example.blesdk.bean.function;

/**
 * Raise-to-wake setting (524): switch and, when hasData, its time window.
 */
public class BrightScreenBean {

    private boolean open;
    private int startHour;
    private int startMin;
    private int endHour;
    private int endMin;
    /**
     * Needed because unset ints stay 0, so a window of 0:00 to 0:00 alone cannot tell a real
     * window from none.
     */
    private boolean hasData;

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

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }
}
