package com.example.blesdk.utils;

/**
 * Sport type of a workout sent by the ring (1540, byte 3).
 */
public enum BleActivityMode {
    WALK(1),
    RUN(2),
    CYCLING(3);

    private final int value;

    BleActivityMode(int value) {
        this.value = value;
    }

    /** The sport type with this value, or null for a value the SDK does not know. */
    public static BleActivityMode fromValue(int value) {
        for (BleActivityMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null;
    }
}
