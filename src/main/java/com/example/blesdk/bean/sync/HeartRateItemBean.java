package com.example.blesdk.bean.sync;

/**
 * One heart-rate sample. timeMills holds epoch seconds; date is "yyyy-MM-dd" and hour "HH", local.
 */
public class HeartRateItemBean {

    private long timeMills;
    private String date;
    private String hour;
    private int hr;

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

    public int getHr() {
        return hr;
    }

    public void setHr(int hr) {
        this.hr = hr;
    }
}
