package com.example.blesdk.internal.obfuscated;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.blesdk.rwbaselibrary.HandlerCallback;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that passes its messages to a weakly held target, so a queued message
 * does not keep the target alive.
 */
public class WeakHandler<T extends HandlerCallback> extends Handler {

    private final WeakReference<T> target;

    public WeakHandler(T target) {
        super(Looper.getMainLooper());
        this.target = new WeakReference<>(target);
    }

    @Override
    public void handleMessage(Message msg) {
        T callback = target.get();
        if (callback != null) {
            callback.onMessage(msg);
        }
    }
}
