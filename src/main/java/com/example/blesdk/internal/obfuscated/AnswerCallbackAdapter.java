/*
 * Turns device answers and failures for a fixed set of setting commands into status callbacks.
 * dispatchAnswer, dispatchResult and onFail each pack a Message with the outcome in what and the
 * message id in obj. They send it through a WeakHandler built around this object, and onMessage
 * unpacks that same layout. It then calls either a CommonStatusCallback with the id or a
 * CustomStatusCallback without it.
 */
package com.example.blesdk.internal.obfuscated;

import android.os.Message;

import com.example.blesdk.blering.BaseAnswerCallback;
import com.example.blesdk.blering.BaseDataCallback;
import com.example.blesdk.callback.status.CommonStatusCallback;
import com.example.blesdk.callback.status.CustomStatusCallback;
import com.example.blesdk.rwbaselibrary.HandlerCallback;

/**
 * 通过 Handler 把设备应答转发给 BaseAnswerCallback
 */
public final class AnswerCallbackAdapter implements BleCallback, HandlerCallback{
    public final BaseAnswerCallback answerCallback;
    final public WeakHandler<AnswerCallbackAdapter> handler;

    public AnswerCallbackAdapter(BaseAnswerCallback answerCallback) {
        this.answerCallback = answerCallback;
        this.handler = new WeakHandler<>(this);
    }

    @Override
    public final int[] getCommandIds() {
        // A new array is built on every call, holding thirteen ids in the order listed.
        return new int[]{BleKey.BLE_KEY_NOTIFICATION_SWITCH.getCode(),
                BleKey.BLE_KEY_IDENTITY.getCode(),
                BleKey.BLE_KEY_TIME.getCode(),
                BleKey.BLE_KEY_TIME_ZONE.getCode(),
                BleKey.BLE_KEY_ALARM.getCode(),
                BleKey.BLE_KEY_TIMED_HEART_RATE.getCode(),
                BleKey.BLE_KEY_DATE_FORMAT.getCode(),
                BleKey.BLE_KEY_TIMED_BLOOD_OXYGEN.getCode(),
                BleKey.BLE_KEY_FIND_DEVICE.getCode(),
                BleKey.BLE_KEY_TIMED_HRV.getCode(),
                BleKey.BLE_KEY_HR_REMINDER.getCode(),
                BleKey.BLE_KEY_BO_REMINDER.getCode(),
                BleKey.BLE_KEY_ALARM_VIBRATION_DURATION.getCode()
        };
    }

    @Override
    public final BaseDataCallback getCallback() {
        return answerCallback;
    }

    @Override
    public final void dispatchAnswer(int msgid) {
        LogUtil.log(LogUtil.DEFAULT, "DeviceAnswerCallback", "onAnswer", Thread.currentThread().getName() + " msgid " + msgid);

        Message message = Message.obtain();
        message.what = 0;
        message.obj = msgid;

        handler.sendMessage(message);
    }

    @Override
    public final void dispatchResult(Object data) {
        // A null data throws on unboxing and any non-Integer throws ClassCastException; an Integer
        // is routed exactly like an answer with that id.
        dispatchAnswer((Integer) data);
    }

    @Override
    public final void onFail(int msgId, int errorCode) {
        Message message = Message.obtain();
        // The error code goes into what, which onMessage treats as success when it is 0, so an
        // errorCode of 0 arrives as a success for msgId.
        message.what = errorCode;
        message.obj = msgId;

        handler.sendMessage(message);

    }

    // what 为 0 表示成功，否则为错误码
    @Override
    public final void onMessage(Message msg) {
        LogUtil.log(LogUtil.DEFAULT, "DeviceAnswerCallback", "onMessage", Thread.currentThread().getName() + " " + msg.obj);

        int msgId = (int) msg.obj;

        if (msg.what == 0) {

            if (answerCallback instanceof CommonStatusCallback) {
                ((CommonStatusCallback) answerCallback).onSuccess(msgId);
            } else {
                // Callbacks that are not CommonStatusCallback are cast to CustomStatusCallback and
                // called only for msgId -1; any other id is dropped, and a callback of neither
                // type throws on the cast.
                if (msgId == -1) {
                    ((CustomStatusCallback) answerCallback).onSuccess();
                }
            }

        } else {

            if (answerCallback instanceof CommonStatusCallback) {
                ((CommonStatusCallback) answerCallback).onFail(msgId, msg.what);
            } else {
                if (msgId == -1) {
                    ((CustomStatusCallback) answerCallback).onFail(msg.what);
                }
            }

        }
    }
}
