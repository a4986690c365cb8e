package com.example.blesdk.bean.sync;

/**
 * A live heart-rate (or HRV) value at a time in epoch seconds.
 */
public class HrPartData {

    private long time;
    private int hr;

    public void setTime(long time) {
        this.time = time;
    }

    public int getHr() {
        return hr;
    }

    public void setHr(int hr) {
        this.hr = hr;
    }
}
