/*
 * Holds the remote-control reply: a boolean default switch and an int state, both setter-only.
 */
package com.example.blesdk.bean.function;

/**
 * Remote-control (HID) setting (612).
 */
public class VideoHidBean {

    private boolean defaultOpen;
    private int hidOpen;

    public void setDefaultOpen(boolean defaultOpen) {
        this.defaultOpen = defaultOpen;
    }

    public void setHidOpen(int hidOpen) {
        this.hidOpen = hidOpen;
    }
}
