package com.example.blesdk.internal.obfuscated;

import com.example.blesdk.blering.BaseDataCallback;

/**
 * An entry of CallbackRegistry: the command ids it listens for, the app callback it serves, and
 * the three ways a reply reaches it.
 */
public interface BleCallback<T> {

    int[] getCommandIds();

    /** The app's callback, or null. */
    BaseDataCallback<?> getCallback();

    void dispatchAnswer(int msgId);

    void dispatchResult(T data);

    void onFail(int msgId, int errorCode);
}
