/*
 * Holds what the SDK knows about one ring as plain fields: the scan's name, address and signal,
 * the raw advert flag and ids, and two status codes. Every field has a getter and a setter, and
 * none is checked or derived, so a device built from a scan and one saved by the app differ only
 * in what the caller fills in.
 */
package com.example.blesdk.ble.bean;

/**
 * A ring seen by a scan or saved by the app: name, MAC address, signal, advert and ids.
 */
public class BleDevice {

    private String bleName;
    private String bleMac;
    /**
     * Signal strength as an int; it stays zero until set, as on a device that was not built from a
     * scan.
     */
    private int bleRssi;
    private String rawDataFlag;
    private String bleDeviceId;
    private int pidType;
    private int status;
    private int bindStatus;

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    public String getBleMac() {
        return bleMac;
    }

    public void setBleMac(String bleMac) {
        this.bleMac = bleMac;
    }

    public int getBleRssi() {
        return bleRssi;
    }

    public void setBleRssi(int bleRssi) {
        this.bleRssi = bleRssi;
    }

    public String getRawDataFlag() {
        return rawDataFlag;
    }

    public void setRawDataFlag(String rawDataFlag) {
        this.rawDataFlag = rawDataFlag;
    }

    public String getBleDeviceId() {
        return bleDeviceId;
    }

    public void setBleDeviceId(String bleDeviceId) {
        this.bleDeviceId = bleDeviceId;
    }

    public int getPidType() {
        return pidType;
    }

    public void setPidType(int pidType) {
        this.pidType = pidType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getBindStatus() {
        return bindStatus;
    }

    public void setBindStatus(int bindStatus) {
        this.bindStatus = bindStatus;
    }
}
