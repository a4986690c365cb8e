package com.example.blesdk.bean.sync;

/**
 * A live blood-oxygen value at a time in epoch seconds.
 */
public class BoPartData {

    private long time;
    private int bo;

    public void setTime(long time) {
        this.time = time;
    }

    public int getBo() {
        return bo;
    }

    public void setBo(int bo) {
        this.bo = bo;
    }
}
