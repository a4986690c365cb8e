/*
 * Setter-only holder for the vibration reply; both values are ints stored as given.
 */
package com.example.blesdk.bean.function;

/**
 * Vibration strength (523): level and count.
 */
public class BrightVibrationBean {

    private int level;
    private int count;

    public void setLevel(int level) {
        this.level = level;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
