/*
 * Stores a snapshot of 71 on/off feature flags, two raw long values and an activity data interval,
 * and moves it across Android process or component boundaries as a Parcelable. Callers fill the
 * object through setters or rebuild it from a Parcel, then query it through the boolean getters.
 * writeToParcel and the Parcel constructor are a matched pair: they must write and read the same
 * values in exactly the same order. That order follows the field declarations, except that
 * activityDataInterval goes last. The only field with a rule of its own is the activity data
 * interval, which the setter forces to 60 whenever it is given zero or less.
 */
package com.example.blesdk.bean.function;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plain mutable holder: no accessor synchronizes and nothing is final, so an instance shared
 * between threads needs outside locking, and any holder of a reference can change flags after
 * another part of the code has read them.
 */
public class SupportMenuBean implements Parcelable {

    /**
     * Every boolean starts false by Java default except isActivityDataStaticTran2, so a fresh
     * instance reports every other flag off until setters or the Parcel constructor fill it in.
     */
    private boolean isStep;
    private boolean isSleep;
    private boolean isHr;
    private boolean isBloodPress;
    private boolean isBloodOxy;

    private boolean isEcg;
    private boolean isBreathe;

    private boolean isDial;
    private boolean isWallpaperDial;
    /**
     * The setter applies that fallback to any value at or below 0, so 0 and -15 both become 60
     * while 30 is kept. This field is declared here but is parcelled after all flags, as the final
     * int.
     */
    private int activityDataInterval = 60; // If return 0, default is 60

    private boolean isMsgNotification;
    private boolean isSedentary;
    private boolean isDrink;
    private boolean isRemindModel;
    private boolean isAlarm;
    private boolean isRaiseBrightScreen;
    private boolean isBrightScreenTime;
    private boolean isHrMonitor;
    private boolean isDND;

    private boolean isWeather;
    private boolean isAddressBook;

    private boolean isRecovery;
    private boolean isFirmwareUpdate;
    private boolean isNFC;
    private boolean isQrCode;
    private boolean isRestart;
    private boolean isPowerOff;
    private boolean isBlueTooth;

    private boolean isWomenHealth;
    private boolean isPressure;
    private boolean isBloodSugar;
    private boolean isMuslimRing;

    private boolean isVaperPowerData;
    private boolean isVaperBatteryData;
    /**
     * This is the only flag whose default is true, so the no-argument constructor leaves it on.
     * The Parcel constructor always overwrites it with the stored byte, so the default only
     * matters for instances built without a parcel.
     */
    private boolean isActivityDataStaticTran2 = true;

    private boolean isHealthRing;
    private boolean isFindDevice;
    private boolean isVideoHid;
    private boolean isSetBTName;
    private boolean isLEDLight;

    private boolean isHrv;
    private boolean isTakePhoto;
    private boolean isWearDir;
    private boolean isHealthMontior;

    private boolean isVideoHidBook;
    private boolean isVideoHidMusic;

    private boolean isFunc2HealthAllSwitch;
    private boolean isVideoHidAndroidBook;
    private boolean isChildAppSwitch;
    private boolean isMuslimCountData;
    /**
     * Parcelled just before isPushMsgEnableSwitch, as the 50th of the 51 flags written ahead of
     * the two long values.
     */
    private boolean isDataTypeTemperature;

    private boolean isPushMsgEnableSwitch;
    /**
     * Two raw 64-bit values that the class stores and parcels as they are, with no range or bit
     * check. Both read 0 until set. In the parcel they sit between isPushMsgEnableSwitch and
     * isNewSport.
     */
    private long pushMsgSwitchValue;
    private long pushMsgSwitchValue2;

    /**
     * This flag and every boolean declared after it make up the block of 20 flags parcelled after
     * the two long values. The flags declared above form the first block of 51.
     */
    private boolean isNewSport;

    private boolean isAppFrontAndBack;
    private boolean isRememberSwitch;


    private boolean isSupportHrReminder;

    private boolean isSupportBoReminder;

    private boolean isSupportMotoVibrationLevel;

    private boolean isSupportAlarmVibrationDuration;

    private boolean isSupportVibrationInterval;

    private boolean isSupportCountReminder;

    private boolean isBrightScreenSleepTime;

    private boolean isSupportMuslimTimeDisplayMode;

    private boolean isSupportPPGMonitoring;

    private boolean isSupportTemperatureMonitoring;

    private boolean isSupportSensorRawPPG;

    private boolean isSupportSensorRawACC;

    private boolean isSupportSensorRawPPGRed;

    private boolean isSupportSensorRawIR;

    private boolean isSupportSensorRawSleep;

    private boolean isSupportFallDetect;

    private boolean isSupportRecording;


    /**
     * Leaves every field at its default: all flags false except isActivityDataStaticTran2, both
     * long values 0, and activityDataInterval 60. The Parcel constructor further down is the other
     * way to build an instance.
     */
    public SupportMenuBean() {

    }

    /**
     * The matching setter, setAppFrontAndBack, appears further down the class. Both touch the same
     * field, so the split placement has no effect on behavior.
     */
    public boolean isAppFrontAndBack() {
        return isAppFrontAndBack;
    }

    public boolean isRememberSwitch() {
        return isRememberSwitch;
    }

    /**
     * This flag is the last byte written before the interval int, both in writeToParcel and in the
     * Parcel constructor.
     */
    public boolean isSupportRecording() {
        return isSupportRecording;
    }

    public void setSupportRecording(boolean supportRecording) {
        isSupportRecording = supportRecording;
    }

    /**
     * isStep is the very first value written to and read from the parcel, so a mismatch at the
     * start of either method corrupts every value after it.
     */
    public boolean isStep() {
        return isStep;
    }

    public boolean isRemindModel() {
        return isRemindModel;
    }

    public void setRemindModel(boolean remind) {
        isRemindModel = remind;
    }

    public void setStep(boolean step) {
        isStep = step;
    }


    public boolean isSleep() {
        return isSleep;
    }

    public void setSleep(boolean sleep) {
        isSleep = sleep;
    }

    public boolean isSedentary() {
        return isSedentary;
    }

    public void setSedentary(boolean sedentary) {
        isSedentary = sedentary;
    }


    public boolean isHr() {
        return isHr;
    }

    public void setHr(boolean hr) {
        isHr = hr;
    }


    public boolean isBloodPress() {
        return isBloodPress;
    }

    public void setBloodPress(boolean bloodpress) {
        isBloodPress = bloodpress;
    }


    public boolean isBloodOxy() {
        return isBloodOxy;
    }

    public void setBloodOxy(boolean blood) {
        isBloodOxy = blood;
    }


    public boolean isEcg() {
        return isEcg;
    }

    public void setEcg(boolean ecg) {
        isEcg = ecg;
    }


    public boolean isBreathe() {
        return isBreathe;
    }

    public void setBreathe(boolean breathe) {
        isBreathe = breathe;
    }


    public boolean isDial() {
        return isDial;
    }

    public void setDial(boolean dial) {
        isDial = dial;
    }

    public boolean isWallpaperDial() {
        return isWallpaperDial;
    }

    public void setWallpaperDial(boolean wallpaperDial) {
        isWallpaperDial = wallpaperDial;
    }


    public boolean isMsgNotification() {
        return isMsgNotification;
    }

    public void setMsgNotification(boolean message) {
        isMsgNotification = message;
    }


    public boolean isDrink() {
        return isDrink;
    }

    public void setDrink(boolean drink) {
        isDrink = drink;
    }


    public boolean isAlarm() {
        return isAlarm;
    }

    public void setAlarm(boolean alarm) {
        isAlarm = alarm;
    }


    public boolean isPowerOff() {
        return isPowerOff;
    }

    public void setPowerOff(boolean powerOff) {
        isPowerOff = powerOff;
    }

    public boolean isRestart() {
        return isRestart;
    }

    public void setRestart(boolean restart) {
        isRestart = restart;
    }


    public boolean isAddressBook() {
        return isAddressBook;
    }

    public void setAddressBook(boolean addressBook) {
        isAddressBook = addressBook;
    }


    public boolean isWeather() {
        return isWeather;
    }

    public void setWeather(boolean weather) {
        isWeather = weather;
    }


    public boolean isFirmwareUpdate() {
        return isFirmwareUpdate;
    }

    public void setFirmwareUpdate(boolean firmwareUpdate) {
        isFirmwareUpdate = firmwareUpdate;
    }

    public boolean isRecovery() {
        return isRecovery;
    }

    public void setRecovery(boolean recovery) {
        isRecovery = recovery;
    }


    public boolean isNFC() {
        return isNFC;
    }

    public void setNFC(boolean nfc) {
        isNFC = nfc;
    }


    public boolean isQrCode() {
        return isQrCode;
    }

    public void setQrCode(boolean qrCode) {
        isQrCode = qrCode;
    }


    public boolean isBlueTooth() {
        return isBlueTooth;
    }

    public void setBlueTooth(boolean blueTooth) {
        isBlueTooth = blueTooth;
    }


    public boolean isRaiseBrightScreen() {
        return isRaiseBrightScreen;
    }

    public void setRaiseBrightScreen(boolean raiseBrightness) {
        isRaiseBrightScreen = raiseBrightness;
    }


    public boolean isHrMonitor() {
        return isHrMonitor;
    }

    public void setHrMonitor(boolean monitor) {
        isHrMonitor = monitor;
    }


    public boolean isWomenHealth() {
        return isWomenHealth;
    }

    public void setWomenHealth(boolean womenHealth) {
        isWomenHealth = womenHealth;
    }

    public boolean isMuslimRing() {
        return isMuslimRing;
    }

    public void setMuslimRing(boolean muslimRing) {
        isMuslimRing = muslimRing;
    }

    public boolean isPressure() {
        return isPressure;
    }

    public void setPressure(boolean pressure) {
        isPressure = pressure;
    }

    public boolean isBloodSugar() {
        return isBloodSugar;
    }

    public void setBloodSugar(boolean bloodSugar) {
        isBloodSugar = bloodSugar;
    }


    public boolean isDND() {
        return isDND;
    }

    /**
     * Stores the argument into isDND exactly as given; the parameter's name has no bearing on
     * which field is set.
     */
    public void setDND(boolean deviceWear) {
        isDND = deviceWear;
    }


    public boolean isVaperPowerData() {
        return isVaperPowerData;
    }

    public void setVaperPowerData(boolean vaperPowerData) {
        isVaperPowerData = vaperPowerData;
    }


    public boolean isVaperBatteryData() {
        return isVaperBatteryData;
    }

    public void setVaperBatteryData(boolean vapperBatteryData) {
        isVaperBatteryData = vapperBatteryData;
    }

    public boolean isBrightScreenTime() {
        return isBrightScreenTime;
    }

    public void setBrightScreenTime(boolean brightScreenTime) {
        isBrightScreenTime = brightScreenTime;
    }

    public boolean isBrightScreenSleepTime() {
        return isBrightScreenSleepTime;
    }

    public void setBrightScreenSleepTime(boolean brightScreenSleepTime) {
        isBrightScreenSleepTime = brightScreenSleepTime;
    }

    public boolean isHealthRing() {
        return isHealthRing;
    }

    public void setHealthRing(boolean healthRing) {
        isHealthRing = healthRing;
    }


    public boolean isFindDevice() {
        return isFindDevice;
    }

    public void setFindDevice(boolean findDevice) {
        isFindDevice = findDevice;
    }


    public boolean isVideoHid() {
        return isVideoHid;
    }

    public void setVideoHid(boolean videoHid) {
        isVideoHid = videoHid;
    }

    public boolean isSetBTName() {
        return isSetBTName;
    }

    /**
     * The doubled "Set" comes from the field isSetBTName; this pairs with the getter isSetBTName,
     * not with a getter named BTName.
     */
    public void setSetBTName(boolean btName) {
        isSetBTName = btName;
    }

    public boolean isLEDLight() {
        return isLEDLight;
    }

    public void setLEDLight(boolean LEDLight) {
        isLEDLight = LEDLight;
    }

    public boolean isHrv() {
        return isHrv;
    }

    public void setHrv(boolean hrv) {
        isHrv = hrv;
    }

    public boolean isTakePhoto() {
        return isTakePhoto;
    }

    public void setTakePhoto(boolean takePhoto) {
        isTakePhoto = takePhoto;
    }

    public boolean isWearDir() {
        return isWearDir;
    }

    public void setWearDir(boolean wearDir) {
        isWearDir = wearDir;
    }

    public void setHealthMontior(boolean healthMontior) {
        isHealthMontior = healthMontior;
    }

    public boolean isHealthMontior() {
        return isHealthMontior;
    }

    public boolean isVideoHidBook() {
        return isVideoHidBook;
    }

    public void setVideoHidBook(boolean videoHidBook) {
        isVideoHidBook = videoHidBook;
    }

    public boolean isVideoHidMusic() {
        return isVideoHidMusic;
    }

    public boolean isFunc2HealthAllSwitch() {
        return isFunc2HealthAllSwitch;
    }

    public boolean isVideoHidAndroidBook() {
        return isVideoHidAndroidBook;
    }
    public boolean isChildAppSwitch() {
        return isChildAppSwitch;
    }

    public void setVideoHidMusic(boolean videoHidMusic) {
        isVideoHidMusic = videoHidMusic;
    }

    public void setFunc2HealthAllSwitch(boolean func2HealthAllSwitch) {
        isFunc2HealthAllSwitch = func2HealthAllSwitch;
    }

    /**
     * Independent of the two long values: setting this to false does not clear them, and
     * writeToParcel writes them whatever this flag holds.
     */
    public boolean isPushMsgEnableSwitch() {
        return isPushMsgEnableSwitch;
    }

    public void setPushMsgEnableSwitch(boolean pushMsgEnableSwitch) {
        isPushMsgEnableSwitch = pushMsgEnableSwitch;
    }

    /**
     * Returns the stored value unchanged; it is 0 until the setter runs or a parcel supplies it.
     */
    public long getPushMsgSwitchValue() {
        return pushMsgSwitchValue;
    }

    public void setPushMsgSwitchValue(long pushMsgSwitchValue) {
        this.pushMsgSwitchValue = pushMsgSwitchValue;
    }

    public long getPushMsgSwitchValue2() {
        return pushMsgSwitchValue2;
    }

    /**
     * Accepts any long, including negative values. writeLong and readLong carry it through the
     * parcel bit for bit.
     */
    public void setPushMsgSwitchValue2(long pushMsgSwitchValue2) {
        this.pushMsgSwitchValue2 = pushMsgSwitchValue2;
    }

    public void setVideoHidAndroidBook(boolean videoHidAndroidBook) {
        isVideoHidAndroidBook = videoHidAndroidBook;
    }

    public void setChildAppSwitch(boolean childAppSwitch) {
        isChildAppSwitch = childAppSwitch;
    }

    public boolean isNewSport() {
        return isNewSport;
    }

    public void setNewSport(boolean newSport) {
        isNewSport = newSport;
    }

     public void setAppFrontAndBack(boolean appFrontAndBack) {
        isAppFrontAndBack = appFrontAndBack;
    }

    public void setRememberSwitch(boolean rememberSwitch) {
        isRememberSwitch = rememberSwitch;
    }

    public boolean isSupportHrReminder() {
        return isSupportHrReminder;
    }

    public void setSupportHrReminder(boolean supportHrReminder) {
        isSupportHrReminder = supportHrReminder;
    }

    public boolean isSupportBoReminder() {
        return isSupportBoReminder;
    }

    public void setSupportBoReminder(boolean supportBoReminder) {
        isSupportBoReminder = supportBoReminder;
    }

    public boolean isSupportMotoVibrationLevel() {
        return isSupportMotoVibrationLevel;
    }

    public void setSupportMotoVibrationLevel(boolean supportMotoVibrationLevel) {
        isSupportMotoVibrationLevel = supportMotoVibrationLevel;
    }

    public boolean isSupportAlarmVibrationDuration() {
        return isSupportAlarmVibrationDuration;
    }

    public void setSupportAlarmVibrationDuration(boolean supportAlarmVibrationDuration) {
        isSupportAlarmVibrationDuration = supportAlarmVibrationDuration;
    }

    public boolean isSupportVibrationInterval() {
        return isSupportVibrationInterval;
    }

    public void setSupportVibrationInterval(boolean supportVibrationInterval) {
        isSupportVibrationInterval = supportVibrationInterval;
    }

    public boolean isSupportCountReminder() {
        return isSupportCountReminder;
    }

    public void setSupportCountReminder(boolean supportCountReminder) {
        isSupportCountReminder = supportCountReminder;
    }

    public boolean isMuslimCountData() {
        return isMuslimCountData;
    }

    public void setMuslimCountData(boolean muslimCountData) {
        isMuslimCountData = muslimCountData;
    }

    public boolean isSupportMuslimTimeDisplayMode() {
        return isSupportMuslimTimeDisplayMode;
    }

    public void setSupportMuslimTimeDisplayMode(boolean supportMuslimTimeDisplayMode) {
        isSupportMuslimTimeDisplayMode = supportMuslimTimeDisplayMode;
    }

    public boolean isSupportPPGMonitoring() {
        return isSupportPPGMonitoring;
    }

    public void setSupportPPGMonitoring(boolean supportPPGMonitoring) {
        isSupportPPGMonitoring = supportPPGMonitoring;
    }

    public boolean isSupportTemperatureMonitoring() {
        return isSupportTemperatureMonitoring;
    }

    public void setSupportTemperatureMonitoring(boolean supportTemperatureMonitoring) {
        isSupportTemperatureMonitoring = supportTemperatureMonitoring;
    }

    public boolean isSupportSensorRawPPG() {
        return isSupportSensorRawPPG;
    }

    public void setSupportSensorRawPPG(boolean supportSensorRawPPG) {
        isSupportSensorRawPPG = supportSensorRawPPG;
    }

    public boolean isSupportSensorRawACC() {
        return isSupportSensorRawACC;
    }

    public void setSupportSensorRawACC(boolean supportSensorRawACC) {
        isSupportSensorRawACC = supportSensorRawACC;
    }

    public boolean isSupportSensorRawPPGRed() {
        return isSupportSensorRawPPGRed;
    }

    public void setSupportSensorRawPPGRed(boolean supportSensorRawPPGRed) {
        isSupportSensorRawPPGRed = supportSensorRawPPGRed;
    }

    public boolean isSupportSensorRawIR() {
        return isSupportSensorRawIR;
    }

    public void setSupportSensorRawIR(boolean supportSensorRawIR) {
        isSupportSensorRawIR = supportSensorRawIR;
    }

    public boolean isSupportSensorRawSleep() {
        return isSupportSensorRawSleep;
    }

    public void setSupportSensorRawSleep(boolean supportSensorRawSleep) {
        isSupportSensorRawSleep = supportSensorRawSleep;
    }

    public boolean isDataTypeTemperature() {
        return isDataTypeTemperature;
    }

    public void setDataTypeTemperature(boolean dataTypeTemperature) {
        isDataTypeTemperature = dataTypeTemperature;
    }
    public boolean isSupportFallDetect() {
        return isSupportFallDetect;
    }

    public void setSupportFallDetect(boolean supportFallDetect) {
        isSupportFallDetect = supportFallDetect;
    }

    /**
     * Returns the value as stored. After the field default or the setter it is at least 1. The
     * Parcel constructor, however, assigns the int it reads without the <= 0 fallback.
     */
    public int getActivityDataInterval() {
        return activityDataInterval;
    }

    public void setActivityDataInterval(int activityDataInterval) {
        // Values at or below 0 fall back to 60. For example, 0 becomes 60 and -1 becomes 60, while
        // 15 stays 15. There is no upper bound, so a large value such as 100000 is stored as is.
        this.activityDataInterval = activityDataInterval <= 0 ? 60 : activityDataInterval;
    }

    public boolean isActivityDataStaticTran2() {
        return isActivityDataStaticTran2;
    }

    public void setActivityDataStaticTran2(boolean activityDataStaticTran2) {
        isActivityDataStaticTran2 = activityDataStaticTran2;
    }

    @Override
    public String toString() {
        // Prints only a subset of the fields. For example, isPressure, isBloodSugar, isNewSport
        // and every isSupport flag except isSupportSensorRawACC are left out. Two instances with
        // equal strings can therefore still differ, so this is no basis for comparison.
        return "SupportMenuBean{" +
                "isStep=" + isStep +
                ", isSleep=" + isSleep +
                ", isHr=" + isHr +
                ", isBloodPress=" + isBloodPress +
                ", isBloodOxy=" + isBloodOxy +
                ", isEcg=" + isEcg +
                ", isBreathe=" + isBreathe +
                ", isDial=" + isDial +
                ", isWallpaperDial=" + isWallpaperDial +
                ", activityDataInterval=" + activityDataInterval +
                ", isMsgNotification=" + isMsgNotification +
                ", isSedentary=" + isSedentary +
                ", isDrink=" + isDrink +
                ", isRemindModel=" + isRemindModel +
                ", isAlarm=" + isAlarm +
                ", isRaiseBrightScreen=" + isRaiseBrightScreen +
                ", isBrightScreenTime=" + isBrightScreenTime +
                ", isHrMonitor=" + isHrMonitor +
                ", isDND=" + isDND +
                ", isWeather=" + isWeather +
                ", isAddressBook=" + isAddressBook +
                ", isRecovery=" + isRecovery +
                ", isFirmwareUpdate=" + isFirmwareUpdate +
                ", isNFC=" + isNFC +
                ", isQrCode=" + isQrCode +
                ", isRestart=" + isRestart +
                ", isPowerOff=" + isPowerOff +
                ", isBlueTooth=" + isBlueTooth +
                ", isWomenHealth=" + isWomenHealth +
                ", isActivityDataStaticTran2=" + isActivityDataStaticTran2 +
                ", isFunc2HealthAllSwitch=" + isFunc2HealthAllSwitch +
                ", isChildAppSwitch=" + isChildAppSwitch +
                ", isMuslimCountData=" + isMuslimCountData+
                ", isDataTypeTemperature=" + isDataTypeTemperature +
                ", isPushMsgEnableSwitch=" + isPushMsgEnableSwitch +
                ", pushMsgSwitchValue=" + pushMsgSwitchValue +
                ", pushMsgSwitchValue2=" + pushMsgSwitchValue2 +
                ", isSupportSensorRawACC=" + isSupportSensorRawACC +
                '}';
    }

    /**
     * The Parcelable contract requires this static CREATOR. The framework calls createFromParcel
     * to rebuild an instance through the Parcel constructor, and newArray when it needs a typed
     * array for unparcelling lists or arrays.
     */
    public static final Creator<SupportMenuBean> CREATOR = new Creator<SupportMenuBean>() {
        @Override
        public SupportMenuBean createFromParcel(Parcel parcel) {
            return new SupportMenuBean(parcel);
        }

        @Override
        public SupportMenuBean[] newArray(int size) {
            // Returns an array whose entries are all null; the framework fills them in afterwards.
            return new SupportMenuBean[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: 51 flag bytes, the two longs, 20 more flag
     * bytes, then the interval int. Moving, adding or dropping one read without the same change in
     * writeToParcel shifts every later value. Flags would then take their neighbours' bytes, and
     * the longs or the int would pick up the wrong data without any exception.
     */
    public SupportMenuBean(Parcel parcel) {
        // Each flag arrives as one byte. Any nonzero byte counts as true, so only 0 means off.
        isStep = parcel.readByte() != 0;
        isSleep = parcel.readByte() != 0;
        isHr = parcel.readByte() != 0;
        isBloodPress = parcel.readByte() != 0;
        isBloodOxy = parcel.readByte() != 0;
        isEcg = parcel.readByte() != 0;

        isBreathe = parcel.readByte() != 0;

        isDial = parcel.readByte() != 0;
        isWallpaperDial = parcel.readByte() != 0;
        isMsgNotification = parcel.readByte() != 0;
        isSedentary = parcel.readByte() != 0;
        isDrink = parcel.readByte() != 0;
        isRemindModel = parcel.readByte() != 0;
        isAlarm = parcel.readByte() != 0;
        isRaiseBrightScreen = parcel.readByte() != 0;
        isBrightScreenTime = parcel.readByte() != 0;
        isHrMonitor = parcel.readByte() != 0;
        isDND = parcel.readByte() != 0;

        isWeather = parcel.readByte() != 0;
        isAddressBook = parcel.readByte() != 0;

        isRecovery = parcel.readByte() != 0;
        isFirmwareUpdate = parcel.readByte() != 0;
        isNFC = parcel.readByte() != 0;
        isQrCode = parcel.readByte() != 0;
        isRestart = parcel.readByte() != 0;
        isPowerOff = parcel.readByte() != 0;
        isBlueTooth = parcel.readByte() != 0;

        isWomenHealth = parcel.readByte() != 0;
        isPressure = parcel.readByte() != 0;
        isBloodSugar = parcel.readByte() != 0;
        isMuslimRing = parcel.readByte() != 0;

        isVaperPowerData = parcel.readByte() != 0;
        isVaperBatteryData = parcel.readByte() != 0;
        // Overwrites the field's true default with the stored byte, so a false written by
        // writeToParcel stays false after the round trip.
        isActivityDataStaticTran2 = parcel.readByte() != 0;


        isHealthRing = parcel.readByte() != 0;
        isFindDevice = parcel.readByte() != 0;
        isVideoHid = parcel.readByte() != 0;

        isSetBTName = parcel.readByte() != 0;

        isLEDLight = parcel.readByte() != 0;

        isHrv = parcel.readByte() != 0;

        isTakePhoto = parcel.readByte() != 0;

        isWearDir = parcel.readByte() != 0;

        isHealthMontior = parcel.readByte() != 0;

        isVideoHidBook = parcel.readByte() != 0;
        isVideoHidMusic = parcel.readByte() != 0;

        isFunc2HealthAllSwitch = parcel.readByte() != 0;

        isVideoHidAndroidBook = parcel.readByte() != 0;
        isChildAppSwitch = parcel.readByte() != 0;
        isMuslimCountData = parcel.readByte() != 0;

        isDataTypeTemperature = parcel.readByte() != 0;

        isPushMsgEnableSwitch = parcel.readByte() != 0;
        // These must be read with readLong to match writeLong. Reading them with any other width
        // here would misalign the 20 flags and the int that follow.
        pushMsgSwitchValue = parcel.readLong();
        pushMsgSwitchValue2 = parcel.readLong();

        isNewSport = parcel.readByte() != 0;

        isAppFrontAndBack = parcel.readByte() != 0;
        isRememberSwitch = parcel.readByte() != 0;

        isSupportHrReminder = parcel.readByte() != 0;

        isSupportBoReminder = parcel.readByte() != 0;

        isSupportMotoVibrationLevel = parcel.readByte() != 0;

        isSupportAlarmVibrationDuration = parcel.readByte() != 0;
        isSupportVibrationInterval = parcel.readByte() != 0;
        isSupportCountReminder = parcel.readByte() != 0;
        isBrightScreenSleepTime = parcel.readByte() != 0;
        isSupportMuslimTimeDisplayMode = parcel.readByte() != 0;

        isSupportPPGMonitoring = parcel.readByte() != 0;
        isSupportTemperatureMonitoring = parcel.readByte() != 0;

        isSupportSensorRawPPG = parcel.readByte() != 0;

        isSupportSensorRawACC = parcel.readByte() != 0;

        isSupportSensorRawPPGRed = parcel.readByte() != 0;

        isSupportSensorRawIR = parcel.readByte() != 0;

        isSupportSensorRawSleep = parcel.readByte() != 0;
        isSupportFallDetect = parcel.readByte() != 0;
        // This is the last flag byte; only the interval int comes after it.
        isSupportRecording = parcel.readByte() != 0;

        // Stores the int as read, without the setter's fallback to 60. When writeToParcel produced
        // the parcel, the value is whatever the source object's field held at that moment.
        activityDataInterval = parcel.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only primitive values and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes true as 1 and false as 0, one writeByte per flag. The sequence of writes below is
        // the parcel layout, and it must match the reads in the Parcel constructor one for one.
        parcel.writeByte((byte) (isStep ? 1 : 0));
        parcel.writeByte((byte) (isSleep ? 1 : 0));
        parcel.writeByte((byte) (isHr ? 1 : 0));
        parcel.writeByte((byte) (isBloodPress ? 1 : 0));
        parcel.writeByte((byte) (isBloodOxy ? 1 : 0));
        parcel.writeByte((byte) (isEcg ? 1 : 0));
        parcel.writeByte((byte) (isBreathe ? 1 : 0));
        parcel.writeByte((byte) (isDial ? 1 : 0));
        parcel.writeByte((byte) (isWallpaperDial ? 1 : 0));
        parcel.writeByte((byte) (isMsgNotification ? 1 : 0));
        parcel.writeByte((byte) (isSedentary ? 1 : 0));
        parcel.writeByte((byte) (isDrink ? 1 : 0));
        parcel.writeByte((byte) (isRemindModel ? 1 : 0));
        parcel.writeByte((byte) (isAlarm ? 1 : 0));
        parcel.writeByte((byte) (isRaiseBrightScreen ? 1 : 0));
        parcel.writeByte((byte) (isBrightScreenTime ? 1 : 0));
        parcel.writeByte((byte) (isHrMonitor ? 1 : 0));
        parcel.writeByte((byte) (isDND ? 1 : 0));
        parcel.writeByte((byte) (isWeather ? 1 : 0));
        parcel.writeByte((byte) (isAddressBook ? 1 : 0));
        parcel.writeByte((byte) (isRecovery ? 1 : 0));
        parcel.writeByte((byte) (isFirmwareUpdate ? 1 : 0));
        parcel.writeByte((byte) (isNFC ? 1 : 0));
        parcel.writeByte((byte) (isQrCode ? 1 : 0));
        parcel.writeByte((byte) (isRestart ? 1 : 0));
        parcel.writeByte((byte) (isPowerOff ? 1 : 0));
        parcel.writeByte((byte) (isBlueTooth ? 1 : 0));
        parcel.writeByte((byte) (isWomenHealth ? 1 : 0));
        parcel.writeByte((byte) (isPressure ? 1 : 0));
        parcel.writeByte((byte) (isBloodSugar ? 1 : 0));
        parcel.writeByte((byte) (isMuslimRing ? 1 : 0));
        parcel.writeByte((byte) (isVaperPowerData ? 1 : 0));
        parcel.writeByte((byte) (isVaperBatteryData ? 1 : 0));
        // Written with its current value, so a flag still at its true default goes out as 1 and
        // reads back as true.
        parcel.writeByte((byte) (isActivityDataStaticTran2 ? 1 : 0));
        parcel.writeByte((byte) (isHealthRing ? 1 : 0));
        parcel.writeByte((byte) (isFindDevice ? 1 : 0));
        parcel.writeByte((byte) (isVideoHid ? 1 : 0));
        parcel.writeByte((byte) (isSetBTName ? 1 : 0));
        parcel.writeByte((byte) (isLEDLight ? 1 : 0));

        parcel.writeByte((byte) (isHrv ? 1 : 0));
        parcel.writeByte((byte) (isTakePhoto ? 1 : 0));
        parcel.writeByte((byte) (isWearDir ? 1 : 0));
        parcel.writeByte((byte) (isHealthMontior ? 1 : 0));

        parcel.writeByte((byte) (isVideoHidBook ? 1 : 0));
        parcel.writeByte((byte) (isVideoHidMusic ? 1 : 0));

        parcel.writeByte((byte) (isFunc2HealthAllSwitch ? 1 : 0));
        parcel.writeByte((byte) (isVideoHidAndroidBook ? 1 : 0));
        parcel.writeByte((byte) (isChildAppSwitch ? 1 : 0));
        parcel.writeByte((byte) (isMuslimCountData ? 1 : 0));
        parcel.writeByte((byte) (isDataTypeTemperature ? 1 : 0));


        // The enable flag is written immediately before the two long values. Writes and reads keep
        // this byte, long, long sequence together at the boundary between the two flag blocks.
        parcel.writeByte((byte) (isPushMsgEnableSwitch ? 1 : 0));
        parcel.writeLong(pushMsgSwitchValue);
        parcel.writeLong(pushMsgSwitchValue2);

        // From here the second block of 20 flags starts, in the same order as the reads from
        // isNewSport onward.
        parcel.writeByte((byte) (isNewSport ? 1 : 0));
        parcel.writeByte((byte) (isAppFrontAndBack ? 1 : 0));
        parcel.writeByte((byte) (isRememberSwitch ? 1 : 0));

        parcel.writeByte((byte) (isSupportHrReminder ? 1 : 0));
        parcel.writeByte((byte) (isSupportBoReminder ? 1 : 0));
        parcel.writeByte((byte) (isSupportMotoVibrationLevel ? 1 : 0));

        parcel.writeByte((byte) (isSupportAlarmVibrationDuration ? 1 : 0));
        parcel.writeByte((byte) (isSupportVibrationInterval ? 1 : 0));
        parcel.writeByte((byte) (isSupportCountReminder ? 1 : 0));
        parcel.writeByte((byte) (isBrightScreenSleepTime ? 1 : 0));
        parcel.writeByte((byte) (isSupportMuslimTimeDisplayMode ? 1 : 0));


        parcel.writeByte((byte) (isSupportPPGMonitoring ? 1 : 0));
        parcel.writeByte((byte) (isSupportTemperatureMonitoring ? 1 : 0));
        parcel.writeByte((byte) (isSupportSensorRawPPG ? 1 : 0));
        parcel.writeByte((byte) (isSupportSensorRawACC ? 1 : 0));
        parcel.writeByte((byte) (isSupportSensorRawPPGRed ? 1 : 0));
        parcel.writeByte((byte) (isSupportSensorRawIR ? 1 : 0));
        parcel.writeByte((byte) (isSupportSensorRawSleep ? 1 : 0));
        parcel.writeByte((byte) (isSupportFallDetect ? 1 : 0));
        parcel.writeByte((byte) (isSupportRecording ? 1 : 0));

        // Written last as a full int, so an interval such as 60 or 300 survives the round trip
        // unchanged.
        parcel.writeInt(activityDataInterval);
    }

}
