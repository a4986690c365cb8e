/*
 * Setter-only pair holding the counter goal and mode as ints, with no range checks of its own.
 */
package com.example.blesdk.bean.function;

/**
 * Counter goal and mode (608).
 */
public class MuslimGoalModeBean {

    private int muslimGoal;
    private int muslimMode;

    public void setMuslimGoal(int muslimGoal) {
        this.muslimGoal = muslimGoal;
    }

    public void setMuslimMode(int muslimMode) {
        this.muslimMode = muslimMode;
    }
}
