/*
 * Holds one live reply in setter-only fields, and nested AccRawItem gives each accelerometer
 * sample its three axes as final public fields.
 */
package com.example.blesdk.bean.function;

import java.util.List;

/**
 * Live raw sensor data (763): a time stamp or one kind of samples, by type.
 */
public class SensorRawDataBean {

    private int type;
    private long timestamp;
    private List<Integer> ppgDataList;
    private List<AccRawItem> accDataList;
    private List<Integer> ppgRedDataList;
    private List<Integer> irDataList;
    /**
     * Each element is a long array whose layout comes from the parser, not from this class.
     */
    private List<long[]> sleepDataList;

    public void setType(int type) {
        this.type = type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * As in the history bean, each setter stores the caller's list itself, not a copy.
     */
    public void setPpgDataList(List<Integer> ppgDataList) {
        this.ppgDataList = ppgDataList;
    }

    public void setAccDataList(List<AccRawItem> accDataList) {
        this.accDataList = accDataList;
    }

    public void setPpgRedDataList(List<Integer> ppgRedDataList) {
        this.ppgRedDataList = ppgRedDataList;
    }

    public void setIrDataList(List<Integer> irDataList) {
        this.irDataList = irDataList;
    }

    public void setSleepDataList(List<long[]> sleepDataList) {
        this.sleepDataList = sleepDataList;
    }

    /**
     * One accelerometer sample: the three axes as signed 16-bit values.
     */
    public static class AccRawItem {
        /**
         * A short keeps the signed 16-bit range of -32768 to 32767, so a sample needs no sign fix
         * once built.
         */
        public final short x;
        public final short y;
        public final short z;

        /**
         * The fields are final, so an item cannot change after construction and can be shared
         * between lists.
         */
        public AccRawItem(short x, short y, short z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
