package com.example.blesdk.bean.function;

/**
 * Flash counts of the counter: goal and alarm.
 */
public class MuslimFlashCountBean {

    private int goalFlashCount;
    private int alarmFlashCount;

    public void setGoalFlashCount(int goalFlashCount) {
        this.goalFlashCount = goalFlashCount;
    }

    public void setAlarmFlashCount(int alarmFlashCount) {
        this.alarmFlashCount = alarmFlashCount;
    }
}
