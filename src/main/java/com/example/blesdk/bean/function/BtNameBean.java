/*
 * Keeps the name and its length as separate setter-only fields; nothing here checks that they
 * agree.
 */
package com.example.blesdk.bean.function;

/**
 * Bluetooth name of the ring (613).
 */
public class BtNameBean {

    private int nameLen;
    private String btName;

    public void setNameLen(int nameLen) {
        this.nameLen = nameLen;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }
}
