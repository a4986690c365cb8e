/*
 * Holds one step record as plain fields with getters and setters. Nothing here computes or checks
 * a value, so steps, calories and distance are kept exactly as the writer sets them.
 */
package com.example.blesdk.bean.sync;

/**
 * One stored step record (1282, and live 589): time in epoch seconds, steps, calories and distance.
 */
public class JLStepSyncBean {

    private long time;
    /**
     * Set on its own beside time and never derived from it here, so a writer that changes time
     * must also set date and hour to keep them in step.
     */
    private String date;
    private String hour;
    private int steps;
    private int calorie;
    private int distance;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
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

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getCalorie() {
        return calorie;
    }

    public int getDistance() {
        return distance;
    }
}
