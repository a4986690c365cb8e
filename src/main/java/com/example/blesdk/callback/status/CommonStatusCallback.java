package com.example.blesdk.callback.status;

import com.example.blesdk.blering.BaseAnswerCallback;

/**
 * Hears the answer to a setting command: success or an error code, with the command id.
 */
public interface CommonStatusCallback extends BaseAnswerCallback {

    void onSuccess(int cmdId);

    void onFail(int cmdId, int errorCode);
}
