package com.example.blesdk.callback.status;

import com.example.blesdk.blering.BaseAnswerCallback;

/**
 * Hears the answer to a setting command without its id.
 */
public interface CustomStatusCallback extends BaseAnswerCallback {

    void onSuccess();

    void onFail(int errorCode);
}
