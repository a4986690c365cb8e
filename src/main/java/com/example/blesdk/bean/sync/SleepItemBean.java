package com.example.blesdk.bean.sync;

/**
 * One sleep stage: its length in minutes and its type (0 awake, 1 light, 2 deep, 3 REM).
 */
public class SleepItemBean {

    private int len;
    private int sleepType;

    public int getLen() {
        return len;
    }

    public int getSleepType() {
        return sleepType;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public void setSleepType(int sleepType) {
        this.sleepType = sleepType;
    }
}
