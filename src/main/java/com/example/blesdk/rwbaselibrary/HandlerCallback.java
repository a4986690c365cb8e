package com.example.blesdk.rwbaselibrary;

import android.os.Message;

/**
 * Target of a WeakHandler: receives its messages.
 */
public interface HandlerCallback {

    void onMessage(Message msg);
}
