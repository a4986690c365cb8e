/*
 * Carries live workout figures as five int fields, each set on its own with no check or derived
 * value. The class has no getters, so it offers no way to read the values back itself.
 */
package com.example.blesdk.bean.sync;

/**
 * Live workout figures (547, 628): time, steps, distance, calories and heart rate.
 */
public class SportDataPushBean {

    /**
     * All five fields start at zero until their setter is called.
     */
    private int tActivityTime;
    private int tActivitySteps;
    private int tActivityDistance;
    private int tActivityCalorie;
    private int tActivityHr;

    public void settActivityTime(int tActivityTime) {
        this.tActivityTime = tActivityTime;
    }

    public void settActivitySteps(int tActivitySteps) {
        this.tActivitySteps = tActivitySteps;
    }

    public void settActivityDistance(int tActivityDistance) {
        this.tActivityDistance = tActivityDistance;
    }

    public void settActivityCalorie(int tActivityCalorie) {
        this.tActivityCalorie = tActivityCalorie;
    }

    public void settActivityHr(int tActivityHr) {
        this.tActivityHr = tActivityHr;
    }
}
