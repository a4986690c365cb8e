/*
 * Holds one sample with its time kept both as a number and as preformatted local strings; nothing
 * here keeps those in step.
 */
package com.example.blesdk.bean.sync;

/**
  * One blood-oxygen sample. timeMills holds epoch seconds; date is "yyyy-MM-dd" and hour "HH",
  * local.
 */
public class BloodOxyItemBean {

    /**
     * The value is in seconds despite the name; multiply by 1000 before building a Date or
     * Calendar.
     */
    private long timeMills;
    private String date;
    private String hour;
    private int bloodOxy;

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

    public int getBloodOxy() {
        return bloodOxy;
    }

    public void setBloodOxy(int bloodOxy) {
        this.bloodOxy = bloodOxy;
    }
}
