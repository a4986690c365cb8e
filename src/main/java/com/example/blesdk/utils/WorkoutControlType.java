package com.example.blesdk.utils;

/**
 * Workout control state sent by the ring (1540, byte 4).
 */
public enum WorkoutControlType {
    START(1),
    PAUSE(2),
    RESUME(3),
    STOP(4);

    private final int value;

    WorkoutControlType(int value) {
        this.value = value;
    }

    /** The state with this value, or null for a value the SDK does not know. */
    public static WorkoutControlType fromValue(int value) {
        for (WorkoutControlType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
