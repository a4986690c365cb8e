package com.example.blesdk.blering;

/**
 * Marker for the callbacks that hear the answers to setting commands, by command id.
 */
public interface BaseAnswerCallback extends BaseDataCallback<Integer> {
}
