/*
 * Holds one counter reading as plain fields. date and hour are set separately and never computed
 * from timeMills here, so a caller that changes one must change the others too.
 */
package com.example.blesdk.bean.sync;

/**
 * One counter reading. timeMills holds epoch seconds; date is "yyyy-MM-dd" and hour "HH", local.
 */
public class MuslimCountItemBean {

    private long timeMills;
    private String date;
    private String hour;
    /**
     * Stored as given, with no range check.
     */
    private int count;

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

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
