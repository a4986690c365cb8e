/*
 * Holds the steps, calories and distance of one interval, plus its epoch-second timestamp and slot
 * index. index has only a setter, so nothing in this class reads it back; every value is stored as
 * given.
 */
package com.example.blesdk.bean.sync;

/**
 * Steps of one interval of the day; timestamp is epoch seconds and index the interval's slot.
 */
public class StepItemBean {

    /**
     * Kept apart from index; nothing here derives either one from the other.
     */
    private long timestamp;
    private int index;
    private int steps;
    private int calorie;
    private int distance;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getCalorie() {
        return calorie;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }
}
