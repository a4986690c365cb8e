/*
 * Plain holder for one alarm with no logic of its own; setAlarmRemindJL reads its delete and add
 * flags, id, switch, repeat days, start time and tag to build the command it sends.
 */
package com.example.blesdk.bean.function;

/**
 * One ring alarm: parsed from an alarm reply (528) and written by setAlarmRemindJL.
 */
public class AlarmRemainderBean {

    /**
     * Sent as the first record byte, or alone when deleting; toByte keeps only the low 8 bits, so
     * an id of 256 goes out as 0.
     */
    private int alarmId;
    /**
     * When true, setAlarmRemindJL sends only the id with the delete flag and reads no other field.
     */
    private boolean delete;
    private boolean edit;
    /**
     * Sets the top bit (0x80) of the days-and-switch byte.
     */
    private boolean open;
    /**
     * Read as seven nonzero-or-zero entries: entry 0 sets bit 0x40 and entries 1 to 6 set bits 0
     * to 5, so {1,1,0,0,0,0,1} gives 0x40|0x01|0x20 = 0x61. A null array counts as no days; an
     * array shorter than seven throws.
     */
    private int[] repeatModel;
    private int startHour;
    private int startMin;
    private int endHour;
    private int endMin;
    /**
     * Written as UTF-8 and cut at 21 bytes, which can split a multi-byte character; null is sent
     * as an empty tag, leaving those bytes zero.
     */
    private String alarmTag;
    private boolean delayRemain;
    /**
     * For an alarm that is not deleted, picks the create flag instead of update.
     */
    private boolean add;

    public int getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int[] getRepeatModel() {
        return repeatModel;
    }

    public void setRepeatModel(int[] repeatModel) {
        this.repeatModel = repeatModel;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMin() {
        return startMin;
    }

    public void setStartMin(int startMin) {
        this.startMin = startMin;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public void setEndMin(int endMin) {
        this.endMin = endMin;
    }

    public String getAlarmTag() {
        return alarmTag;
    }

    public void setAlarmTag(String alarmTag) {
        this.alarmTag = alarmTag;
    }

    public void setDelayRemain(boolean delayRemain) {
        this.delayRemain = delayRemain;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }
}
