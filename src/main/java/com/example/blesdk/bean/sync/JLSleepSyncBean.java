package com.example.blesdk.bean.sync;

/**
  * One stored sleep record (1285): time in epoch seconds, the raw sleep-model byte and the
  * temporary flag.
 */
public class JLSleepSyncBean {

    private long time;
    private byte sleepModel;
    private int isTemporary;

    public void setTime(long time) {
        this.time = time;
    }

    public void setSleepModel(byte sleepModel) {
        this.sleepModel = sleepModel;
    }

    public void setIsTemporary(int isTemporary) {
        this.isTemporary = isTemporary;
    }

    public long getTime() {
        return time;
    }

    public byte getSleepModel() {
        return sleepModel;
    }
}
