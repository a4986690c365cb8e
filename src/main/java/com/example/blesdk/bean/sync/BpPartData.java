package com.example.blesdk.bean.sync;

/**
 * A live blood-pressure value at a time in epoch seconds.
 */
public class BpPartData {

    private long time;
    private int sp;
    private int dp;

    public void setTime(long time) {
        this.time = time;
    }

    public void setSp(int sp) {
        this.sp = sp;
    }

    public void setDp(int dp) {
        this.dp = dp;
    }
}
