/*
 * Holds one stress sample as plain fields set one by one. date and hour are not derived from
 * timeMills here, so each must be set by the writer, and an unset string stays null.
 */
package com.example.blesdk.bean.sync;

/**
 * One stress sample. timeMills holds epoch seconds; date is "yyyy-MM-dd" and hour "HH", local.
 */
public class PressureItemBean {

    private long timeMills;
    private String date;
    private String hour;
    private int pressure;

    public long getTimeMills() {
        return timeMills;
    }

    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public int getPressure() {
        return pressure;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }
}
