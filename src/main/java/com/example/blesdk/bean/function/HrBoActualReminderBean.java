package com.example.blesdk.bean.function;

/**
 * A heart-rate or blood-oxygen alert raised by the ring (635): type and value.
 */
public class HrBoActualReminderBean {

    private int type;
    private int remindValue;

    public void setType(int type) {
        this.type = type;
    }

    public void setRemindValue(int remindValue) {
        this.remindValue = remindValue;
    }
}
