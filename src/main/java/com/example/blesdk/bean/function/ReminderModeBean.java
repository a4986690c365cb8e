/*
 * Holds one integer reminder mode with a getter, a setter and a toString that prints it; the
 * setter stores any value without a range check.
 */
package com.example.blesdk.bean.function;

public class ReminderModeBean {

    private int reminderMode;

    public int getReminderMode() {
        return reminderMode;
    }

    public void setReminderMode(int reminderMode) {
        this.reminderMode = reminderMode;
    }

    @Override
    public String toString() {
        return "ReminderModeBean{" +
                "reminderMode=" + reminderMode +
                '}';
    }
}
