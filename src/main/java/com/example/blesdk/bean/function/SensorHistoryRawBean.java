/*
 * Holds one stored block split into per-channel lists; its accelerometer samples reuse
 * SensorRawDataBean.AccRawItem, so live and stored data share one sample type.
 */
package com.example.blesdk.bean.function;

import java.util.List;

/**
 * One block of stored raw sensor data (1310): type, sequence and its samples.
 */
public class SensorHistoryRawBean {

    private int type;
    private int sequence;
    /**
     * The setters store the list reference, not a copy, so later changes to the caller's list show
     * here.
     */
    private List<Integer> ppgDataList;
    private List<Integer> ppgRedDataList;
    private List<Integer> irDataList;
    private List<SensorRawDataBean.AccRawItem> accDataList;

    public void setType(int type) {
        this.type = type;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setPpgDataList(List<Integer> ppgDataList) {
        this.ppgDataList = ppgDataList;
    }

    public void setPpgRedDataList(List<Integer> ppgRedDataList) {
        this.ppgRedDataList = ppgRedDataList;
    }

    public void setIrDataList(List<Integer> irDataList) {
        this.irDataList = irDataList;
    }

    public void setAccDataList(List<SensorRawDataBean.AccRawItem> accDataList) {
        this.accDataList = accDataList;
    }
}
