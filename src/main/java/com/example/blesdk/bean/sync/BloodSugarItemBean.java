package com.example.blesdk.bean.sync;

/**
  * One blood-sugar sample (mmol/L). timeMills holds epoch seconds; date is "yyyy-MM-dd" and hour
  * "HH", local.
 */
public class BloodSugarItemBean {

    private long timeMills;
    private String date;
    private String hour;
    private float sugar;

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

    public float getSugar() {
        return sugar;
    }

    public void setSugar(float sugar) {
        this.sugar = sugar;
    }
}
