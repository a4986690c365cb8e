package com.example.blesdk.bean.function;

/**
 * Blood-oxygen alert setting (634): switch and lower limit.
 */
public class BoReminderBean {

    private boolean open;
    private int remindValue;

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setRemindValue(int remindValue) {
        this.remindValue = remindValue;
    }
}
