package com.example.blesdk.bean.function;

/**
 * Status of a login reply (770): the raw signed status byte.
 */
public class BaseAnswerBean {

    private byte statusCode;

    public void setStatusCode(byte statusCode) {
        this.statusCode = statusCode;
    }
}
