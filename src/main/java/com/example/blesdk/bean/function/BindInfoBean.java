/*
 * Carries the bind reply as separate fields filled through setters, with no logic or checks of its
 * own. The feature flags are kept as raw bytes rather than booleans, and getters are present only
 * for the flags from weather2Enable onward, so a caller reads those as bytes and decides itself
 * what counts as enabled.
 */
package com.example.blesdk.bean.function;

/**
 * Bind information of the ring (769): bind status, model, address and one flag byte per feature.
 */
public class BindInfoBean {

    /**
     * An int, unlike the byte flags that follow; it holds whatever value the parser passes.
     */
    private int bindStatus;
    private String deviceClazz;
    private String btAddress;
    /**
     * Each flag keeps the signed byte exactly as given, so a wire value above 127 reads back
     * negative; nothing here maps it to true or false.
     */
    private byte batteryNumDisable;
    private byte antiLostEnable;
    private byte newSleepAlgoEnable;
    private byte dateFormatEnable;
    private byte temperatureUnitEnable;
    private byte drinkWaterEnable;
    private byte spo2DetectSetEnable;
    private byte washHandsEnable;
    private byte weather2Enable;
    private byte isMenstrualCycle;
    private byte isActivityDataStaticTran2;
    /**
     * The accessors keep the underscore of the field name, so bean tools that derive property
     * names from getters see isBLESupport_Function_V2 unchanged.
     */
    private byte isBLESupport_Function_V2;
    private byte isHealthRing;
    private byte isVaperPowerData;
    private byte isPressure;
    private byte isStep;

    public void setBindStatus(int bindStatus) {
        this.bindStatus = bindStatus;
    }

    public void setDeviceClazz(String deviceClazz) {
        this.deviceClazz = deviceClazz;
    }

    public void setBtAddress(String btAddress) {
        this.btAddress = btAddress;
    }

    public void setBatteryNumDisable(byte batteryNumDisable) {
        this.batteryNumDisable = batteryNumDisable;
    }

    public void setAntiLostEnable(byte antiLostEnable) {
        this.antiLostEnable = antiLostEnable;
    }

    public void setNewSleepAlgoEnable(byte newSleepAlgoEnable) {
        this.newSleepAlgoEnable = newSleepAlgoEnable;
    }

    public void setDateFormatEnable(byte dateFormatEnable) {
        this.dateFormatEnable = dateFormatEnable;
    }

    public void setTemperatureUnitEnable(byte temperatureUnitEnable) {
        this.temperatureUnitEnable = temperatureUnitEnable;
    }

    public void setDrinkWaterEnable(byte drinkWaterEnable) {
        this.drinkWaterEnable = drinkWaterEnable;
    }

    public void setSpo2DetectSetEnable(byte spo2DetectSetEnable) {
        this.spo2DetectSetEnable = spo2DetectSetEnable;
    }

    public void setWashHandsEnable(byte washHandsEnable) {
        this.washHandsEnable = washHandsEnable;
    }

    /**
     * Returns the stored byte unchanged; when the setter was never called this is the Java default
     * of 0, which a caller cannot tell apart from a flag the reply set to 0.
     */
    public byte getWeather2Enable() {
        return weather2Enable;
    }

    public void setWeather2Enable(byte weather2Enable) {
        this.weather2Enable = weather2Enable;
    }

    public byte getIsMenstrualCycle() {
        return isMenstrualCycle;
    }

    public void setIsMenstrualCycle(byte isMenstrualCycle) {
        this.isMenstrualCycle = isMenstrualCycle;
    }

    public byte getIsActivityDataStaticTran2() {
        return isActivityDataStaticTran2;
    }

    public void setIsActivityDataStaticTran2(byte isActivityDataStaticTran2) {
        this.isActivityDataStaticTran2 = isActivityDataStaticTran2;
    }

    public byte getIsBLESupport_Function_V2() {
        return isBLESupport_Function_V2;
    }

    public void setIsBLESupport_Function_V2(byte isBLESupport_Function_V2) {
        this.isBLESupport_Function_V2 = isBLESupport_Function_V2;
    }

    /**
     * Like the other flag getters, a nonzero byte of any value is returned as is, including
     * negative ones.
     */
    public byte getIsHealthRing() {
        return isHealthRing;
    }

    public void setIsHealthRing(byte isHealthRing) {
        this.isHealthRing = isHealthRing;
    }

    public byte getIsVaperPowerData() {
        return isVaperPowerData;
    }

    public byte getIsPressure() {
        return isPressure;
    }

    public byte getIsStep() {
        return isStep;
    }
}
