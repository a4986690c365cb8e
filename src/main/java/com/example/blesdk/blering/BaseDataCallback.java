package com.example.blesdk.blering;

/**
 * Marker for every callback the app hands to the SDK; dispose takes any of them.
 */
public interface BaseDataCallback<T> {
}
