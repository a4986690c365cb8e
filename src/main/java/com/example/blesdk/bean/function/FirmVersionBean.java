/*
 * Holds the firmware reply in fields filled by setters; uiVersion is the only one with a getter.
 */
package com.example.blesdk.bean.function;

/**
 * Firmware reply (516): device number, UI version, model and screen.
 */
public class FirmVersionBean {

    private String deviceNo;
    private String uiVersion;
    private String deviceClazz;
    /**
     * The screen type and size are plain ints stored as given, with no validation.
     */
    private int screenType;
    private int screenWidth;
    private int screenHeight;

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getUiVersion() {
        return uiVersion;
    }

    public void setUiVersion(String uiVersion) {
        this.uiVersion = uiVersion;
    }

    public void setDeviceClazz(String deviceClazz) {
        this.deviceClazz = deviceClazz;
    }

    public void setScreenType(int screenType) {
        this.screenType = screenType;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }
}
