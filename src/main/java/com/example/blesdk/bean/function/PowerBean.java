/*
 * Holds the battery reply; power is read back through getPower, while voltage is only stored.
 */
package com.example.blesdk.bean.function;

/**
 * Battery reply (515): percent and voltage.
 */
public class PowerBean {

    /**
     * Percent as an int, stored as given without clamping to 0 to 100.
     */
    private int power;
    private int voltage;
    private boolean lowPower;

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public boolean isLowPower() {
        return lowPower;
    }
}
