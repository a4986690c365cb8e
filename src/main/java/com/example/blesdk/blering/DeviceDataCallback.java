package com.example.blesdk.blering;

/**
 * Receives the replies of one kind of command: a parsed result, a bare answer, or a failure code.
 */
public interface DeviceDataCallback<T> extends BaseDataCallback<T> {

    void onResult(T data);

    void onSuccess();

    void onFail(int errorCode);
}
