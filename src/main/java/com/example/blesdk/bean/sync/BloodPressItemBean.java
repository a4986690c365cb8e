/*
 * Holds one sample with its time as a number and as preformatted local strings; nothing here keeps
 * those in step.
 */
package com.example.blesdk.bean.sync;

/**
  * One blood-pressure sample. timeMills holds epoch seconds; date is "yyyy-MM-dd" and hour "HH",
  * local.
 */
public class BloodPressItemBean {

    /**
     * The value is in seconds despite the name; multiply by 1000 before building a Date or
     * Calendar.
     */
    private long timeMills;
    private String date;
    private String hour;
    /**
     * Both values are plain ints stored as given, each with its own getter and setter and no
     * cross-check.
     */
    private int sp;
    private int dp;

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

    public int getSp() {
        return sp;
    }

    public void setSp(int sp) {
        this.sp = sp;
    }

    public int getDp() {
        return dp;
    }

    public void setDp(int dp) {
        this.dp = dp;
    }
}
