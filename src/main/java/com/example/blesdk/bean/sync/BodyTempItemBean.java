package com.example.blesdk.bean.sync;

/**
  * One body-temperature sample in tenths of a degree. timeMills holds epoch seconds; date is "yyyy-
  * MM-dd" and hour "HH", local.
 */
public class BodyTempItemBean {

    private long timeMills;
    private String date;
    private String hour;
    private int temp;

    public long getTimeMills() {
        return timeMills;
    }

    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }
}
