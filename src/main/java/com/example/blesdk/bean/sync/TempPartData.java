package com.example.blesdk.bean.sync;

/**
 * A live temperature (or blood-sugar) value at a time in epoch seconds.
 */
public class TempPartData {

    private long time;
    private int temp;

    public void setTime(long time) {
        this.time = time;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }
}
