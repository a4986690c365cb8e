/*
 * Holds one live health reading as a type code plus a slot for each kind of payload. Nothing here
 * ties the type code to a slot: each setter fills only its own field, and a slot left unset stays
 * null, so a reader must know from the type code which slot to read.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

/**
  * A live health reading (548, 560, 561, 589, 590, 591, 595, 617, 620): the data type and its part
  * list.
 */
public class HealthDataSyncBean {

    /**
     * Raw type code as set by the writer; this class never checks it against the slots that are
     * filled.
     */
    private int dataType;
    private List<HrPartData> hrPartData;
    private List<TempPartData> tempPartData;
    /**
     * Unlike every other slot this holds a single item, not a list.
     */
    private MuslimCountItemBean muslimCountPartData;
    private List<BoPartData> boPartData;
    private List<BpPartData> bpPartData;
    private List<PressurePartData> pressurePartData;
    /**
     * Live step values reuse the stored step-record class rather than a part-data class of their
     * own.
     */
    private List<JLStepSyncBean> stepJLPartData;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public List<HrPartData> getHrPartData() {
        return hrPartData;
    }

    public void setHrPartData(List<HrPartData> hrPartData) {
        this.hrPartData = hrPartData;
    }

    public void setTempPartData(List<TempPartData> tempPartData) {
        this.tempPartData = tempPartData;
    }

    public void setMuslimCountPartData(MuslimCountItemBean muslimCountPartData) {
        this.muslimCountPartData = muslimCountPartData;
    }

    public List<BoPartData> getBoPartData() {
        return boPartData;
    }

    public void setBoPartData(List<BoPartData> boPartData) {
        this.boPartData = boPartData;
    }

    public void setBpPartData(List<BpPartData> bpPartData) {
        this.bpPartData = bpPartData;
    }

    public List<PressurePartData> getPressurePartData() {
        return pressurePartData;
    }

    public void setPressurePartData(List<PressurePartData> pressurePartData) {
        this.pressurePartData = pressurePartData;
    }

    public void setStepJLPartData(List<JLStepSyncBean> stepJLPartData) {
        this.stepJLPartData = stepJLPartData;
    }
}
