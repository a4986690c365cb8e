package com.example.blesdk.bean.function;

/**
 * A single switch value (factory mode 615, wearing hand 616).
 */
public class FactoryInBean {

    private int open;

    public void setOpen(int open) {
        this.open = open;
    }
}
