package com.example.blesdk.bean.sync;

/**
 * A live stress value at a time in epoch seconds.
 */
public class PressurePartData {

    private long time;
    private int pressure;

    public void setTime(long time) {
        this.time = time;
    }

    public int getPressure() {
        return pressure;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }
}
