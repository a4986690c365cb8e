/*
 * Holds the three values of the alert reply in setter-only fields, with no range checks, so limits
 * arrive exactly as the parser gives them.
 */
package com.example.blesdk.bean.function;

/**
 * Heart-rate alert setting (633): switch, upper and lower limits.
 */
public class HrReminderBean {

    private boolean open;
    private int remindValue;
    private int underValue;

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setRemindValue(int remindValue) {
        this.remindValue = remindValue;
    }

    public void setUnderValue(int underValue) {
        this.underValue = underValue;
    }
}
