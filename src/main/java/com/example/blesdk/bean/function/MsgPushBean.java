/*
 * Input to setPushMsgJL, which turns these fields into the push command's bytes.
 */
package com.example.blesdk.bean.function;

/**
 * A phone notification to show on the ring.
 */
public class MsgPushBean {

    /**
     * Milliseconds since the epoch; setPushMsgJL adds the default zone's offset, divides by 1000
     * and subtracts 946684800, so 946684800000 in UTC gives 0.
     */
    private long timeMill;
    /**
     * Only the low 8 bits are written.
     */
    private int msgType;
    /**
     * Each text goes out as UTF-8 behind a length byte, cut to 255 bytes; null is sent as length
     * 0.
     */
    private String title;
    private String content;
    private String appId;

    public void setTimeMill(long timeMill) {
        this.timeMill = timeMill;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getTimeMill() {
        return timeMill;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getAppId() {
        return appId;
    }
}
