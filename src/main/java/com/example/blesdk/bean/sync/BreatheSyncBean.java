package com.example.blesdk.bean.sync;

/**
 * One breathing record.
 */
public class BreatheSyncBean {
}
