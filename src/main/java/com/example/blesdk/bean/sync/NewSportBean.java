package com.example.blesdk.bean.sync;

import com.example.blesdk.utils.BleActivityMode;
import com.example.blesdk.utils.WorkoutControlType;

/**
 * Workout state reported by the ring (1540): sport type and control state.
 */
public class NewSportBean {

    private BleActivityMode sportType;
    private WorkoutControlType status;

    public void setSportType(BleActivityMode sportType) {
        this.sportType = sportType;
    }

    public void setStatus(WorkoutControlType status) {
        this.status = status;
    }
}
