/*
 * Setter-only holder for the brightness reply; neither field has a getter.
 */
package com.example.blesdk.bean.function;

/**
 * LED brightness (614): switch and level.
 */
public class BrightScreenLedBean {

    private boolean open;
    private int lcdLevel;

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setLcdLevel(int lcdLevel) {
        this.lcdLevel = lcdLevel;
    }
}
