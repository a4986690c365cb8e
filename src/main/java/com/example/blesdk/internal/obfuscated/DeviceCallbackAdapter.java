/*
 * Binds one device-data callback to the command ids that match its interface type and delivers
 * answers, results and failures to it through the handler. getCommandIds maps the callback's type
 * to ids. dispatchAnswer, dispatchResult and onFail queue messages with what 1, 3 or 2, and
 * onMessage turns those into onSuccess, onResult and onFail on dataCallback. A queued what-0
 * message is a timeout: dispatchResult removes it, and if it is still delivered, onMessage reports
 * failure code 6 against the first id. All callback calls are skipped when dataCallback is null.
 */
package com.example.blesdk.internal.obfuscated;

import android.os.Message;

import com.example.blesdk.blering.BaseDataCallback;
import com.example.blesdk.blering.DeviceDataCallback;
import com.example.blesdk.callback.data.AlarmCallback;
import com.example.blesdk.callback.data.AlarmVibrationDurationCallback;
import com.example.blesdk.callback.data.BindInfoCallback;
import com.example.blesdk.callback.data.BoReminderCallback;
import com.example.blesdk.callback.data.BrightCallback;
import com.example.blesdk.callback.data.BrightLedLevelCallback;
import com.example.blesdk.callback.data.BrightTimeCallback;
import com.example.blesdk.callback.data.BtNameCallback;
import com.example.blesdk.callback.data.CallRemindCallback;
import com.example.blesdk.callback.data.CountReminderIntervalCallback;
import com.example.blesdk.callback.data.DateFormatCallback;
import com.example.blesdk.callback.data.FactoryInCallback;
import com.example.blesdk.callback.data.FactoryTestCallback;
import com.example.blesdk.callback.data.FallDetectCallback;
import com.example.blesdk.callback.data.FindPhoneCallback;
import com.example.blesdk.callback.data.FirmwareCallback;
import com.example.blesdk.callback.data.HealthDataBroCallback;
import com.example.blesdk.callback.data.HrBoActualReminderCallback;
import com.example.blesdk.callback.data.HrReminderCallback;
import com.example.blesdk.callback.data.LogCallback;
import com.example.blesdk.callback.data.LoginDeviceCallback;
import com.example.blesdk.callback.data.MuslimAlarmWakeupCallback;
import com.example.blesdk.callback.data.MuslimCountResetModeCallback;
import com.example.blesdk.callback.data.MuslimCountSwitchCallback;
import com.example.blesdk.callback.data.MuslimFlashCountCallback;
import com.example.blesdk.callback.data.MuslimGoalCallback;
import com.example.blesdk.callback.data.MuslimTimeDisplayModeCallback;
import com.example.blesdk.callback.data.PowerCallback;
import com.example.blesdk.callback.data.SensorHistoryRawCallback;
import com.example.blesdk.callback.data.SensorRawControlCallback;
import com.example.blesdk.callback.data.SensorRawDataCallback;
import com.example.blesdk.callback.data.Sport3ResultCallback;
import com.example.blesdk.callback.data.SportDataPushCallback;
import com.example.blesdk.callback.data.SportGetControlCallback;
import com.example.blesdk.callback.data.SupportCallback;
import com.example.blesdk.callback.data.SwitchStatusCallback;
import com.example.blesdk.callback.data.SyncBloodSugarCallback;
import com.example.blesdk.callback.data.SyncBoCallback;
import com.example.blesdk.callback.data.SyncBpCallback;
import com.example.blesdk.callback.data.SyncHeartRateCallback;
import com.example.blesdk.callback.data.SyncHrvCallback;
import com.example.blesdk.callback.data.SyncMuslimCountCallback;
import com.example.blesdk.callback.data.SyncPressureCallback;
import com.example.blesdk.callback.data.SyncSleepJLCallback;
import com.example.blesdk.callback.data.SyncStepJL2Callback;
import com.example.blesdk.callback.data.SyncStepJLCallback;
import com.example.blesdk.callback.data.SyncTempCallback;
import com.example.blesdk.callback.data.TakePhotoCallback;
import com.example.blesdk.callback.data.TimedBloodOxygenCallback;
import com.example.blesdk.callback.data.TimedBloodPressureCallback;
import com.example.blesdk.callback.data.TimedBloodSugarCallback;
import com.example.blesdk.callback.data.TimedBodyTemperatureCallback;
import com.example.blesdk.callback.data.TimedHeartRateCallback;
import com.example.blesdk.callback.data.TimedHrvCallback;
import com.example.blesdk.callback.data.TimedPPGCallback;
import com.example.blesdk.callback.data.TimedStressCallback;
import com.example.blesdk.callback.data.TouchEventCallback;
import com.example.blesdk.callback.data.VibrationCountCallback;
import com.example.blesdk.callback.data.VibrationIntervalCallback;
import com.example.blesdk.callback.data.VideoHidCallback;
import com.example.blesdk.callback.data.WearHandCallback;
import com.example.blesdk.callback.status.DeviceControlCallback;
import com.example.blesdk.callback.status.FindDeviceControlCallback;
import com.example.blesdk.callback.status.HealthDataControlCallback;
import com.example.blesdk.callback.status.MsgPushSettingCallback;
import com.example.blesdk.callback.status.MusicPushSettingCallback;
import com.example.blesdk.callback.status.MuslimCountCleanCallback;
import com.example.blesdk.callback.status.MuslimCountControlCallback;
import com.example.blesdk.callback.status.MuslimCountDebugCallback;
import com.example.blesdk.callback.status.RemindCallControlCallback;
import com.example.blesdk.callback.status.SportControlCallback;
import com.example.blesdk.rwbaselibrary.HandlerCallback;

/**
 * 通过 Handler 把设备数据回调转发给 DeviceDataCallback
 */
public final class DeviceCallbackAdapter<T>  implements BleCallback<T>, HandlerCallback{
    /**
     * Built in a field initializer with this; the dispatch methods reach onMessage by sending to
     * it, and what-0 messages left in its queue are the pending timeouts.
     */
    public final WeakHandler<DeviceCallbackAdapter<T>> handler = new WeakHandler<>(this);
    /**
     * May be null: instanceof is then false for every type, so getCommandIds returns an empty
     * array and onMessage drops every message.
     */
    public final DeviceDataCallback<T> dataCallback;

    public DeviceCallbackAdapter(DeviceDataCallback<T> dataCallback) {
        this.dataCallback = dataCallback;
    }

    @Override
    public final int[] getCommandIds() {
        // Checks run top to bottom and the first matching interface wins, so for an object
        // implementing several of these interfaces the order below decides which ids it gets. Each
        // branch builds a new array.
        if (dataCallback instanceof BindInfoCallback){
            return new int[]{BleKey.BLE_KEY_IDENTITY.getCode()};
        }
        if (dataCallback instanceof LoginDeviceCallback){
            return new int[]{BleKey.BLE_KEY_LOGIN.getCode()};
        }
        if (dataCallback instanceof SupportCallback){
            return new int[]{BleKey.BLE_KEY_FUNCTION_LIST_V2.getCode()};
        }
        if (dataCallback instanceof PowerCallback){
            return new int[]{BleKey.BLE_KEY_POWER.getCode()};
        }
        if (dataCallback instanceof FirmwareCallback){
            return new int[]{BleKey.BLE_KEY_FIRMWARE.getCode()};
        }
        // DeviceControlCallback is tested before every other control callback below (find device,
        // call remind, Muslim count, health data, sport, sensor raw), so an object that is also
        // one of those receives only the device-control id.
        if (dataCallback instanceof DeviceControlCallback){
            return new int[]{BleKey.BLE_KEY_DEVICE_CONTROL.getCode()};
        }
        // Checked before SyncStepJLCallback. If one object implements both, the today-step id is
        // returned and the history-step id never is.
        if (dataCallback instanceof SyncStepJL2Callback){
            return new int[]{BleKey.BLE_KEY_TODAY_STEP.getCode()};
        }
        if (dataCallback instanceof SyncStepJLCallback){
            return new int[]{BleKey.BLE_KEY_HISTORY_STEP.getCode()};
        }
        // The history data branches (sleep, heart rate, blood pressure, oxygen, temperature, HRV,
        // pressure, blood sugar, Muslim count) each map to one data id and sit before all timed
        // and real-time checks, so an object that is also a HealthDataBroCallback gets the history
        // id, not the nine real-time ids.
        if (dataCallback instanceof SyncSleepJLCallback){
            return new int[]{BleKey.BLE_KEY_SLEEP_DATA.getCode()};
        }
        if (dataCallback instanceof SyncHeartRateCallback){
            return new int[]{BleKey.BLE_KEY_HEART_RATE_DATA.getCode()};
        }
        if (dataCallback instanceof SyncBpCallback){
            return new int[]{BleKey.BLE_KEY_BLOOD_PRESSURE_DATA.getCode()};
        }
        if (dataCallback instanceof SyncBoCallback){
            return new int[]{BleKey.BLE_KEY_BLOOD_OXYGEN_DATA.getCode()};
        }
        if (dataCallback instanceof SyncTempCallback){
            return new int[]{BleKey.BLE_KEY_TEMPERATURE_DATA.getCode()};
        }
        if (dataCallback instanceof SyncHrvCallback){
            return new int[]{BleKey.BLE_KEY_HRV_DATA.getCode()};
        }
        if (dataCallback instanceof SyncPressureCallback){
            return new int[]{BleKey.BLE_KEY_PRESSURE_DATA.getCode()};
        }
        if (dataCallback instanceof SyncBloodSugarCallback){
            return new int[]{BleKey.BLE_KEY_BLOOD_SUGAR_DATA.getCode()};
        }
        if (dataCallback instanceof SyncMuslimCountCallback){
            return new int[]{BleKey.BLE_KEY_MUSLIM_COUNT_DATA.getCode()};
        }
        if (dataCallback instanceof FindDeviceControlCallback){
            return new int[]{BleKey.BLE_KEY_FIND_DEVICE.getCode()};
        }
        // The LED level check comes before BrightTimeCallback and BrightCallback, so an object
        // implementing more than one of these three gets only the LED level id.
        if (dataCallback instanceof BrightLedLevelCallback){
            return new int[]{BleKey.BLE_KEY_LED_LEVEL.getCode()};
        }
        if (dataCallback instanceof VideoHidCallback){
            return new int[]{BleKey.BLE_KEY_VIDEO_HID.getCode()};
        }
        if (dataCallback instanceof WearHandCallback){
            return new int[]{BleKey.BLE_KEY_WEAR_HAND.getCode()};
        }
        if (dataCallback instanceof MuslimCountSwitchCallback) {
            return new int[]{BleKey.BLE_KEY_MUSLIM_COUNT_SWITCH.getCode()};
        }
        if (dataCallback instanceof MuslimCountResetModeCallback) {
            return new int[]{BleKey.BLE_KEY_MUSLIM_COUNT_RESET_MODE.getCode()};
        }
        // Each timed measurement branch maps to one timed id; the timed body temperature branch
        // sits further down, after MuslimGoalCallback.
        if (dataCallback instanceof TimedHeartRateCallback) {
            return new int[]{BleKey.BLE_KEY_TIMED_HEART_RATE.getCode()};
        }
        if (dataCallback instanceof TimedBloodOxygenCallback) {
            return new int[]{BleKey.BLE_KEY_TIMED_BLOOD_OXYGEN.getCode()};
        }
        if (dataCallback instanceof TimedHrvCallback) {
            return new int[]{BleKey.BLE_KEY_TIMED_HRV.getCode()};
        }
        if (dataCallback instanceof TimedPPGCallback) {
            return new int[]{BleKey.BLE_KEY_TIMED_PPG.getCode()};
        }
        if (dataCallback instanceof TimedStressCallback) {
            return new int[]{BleKey.BLE_KEY_TIMED_STRESS.getCode()};
        }
        if (dataCallback instanceof TimedBloodSugarCallback) {
            return new int[]{BleKey.BLE_KEY_TIMED_BLOOD_SUGAR.getCode()};
        }
        if (dataCallback instanceof TimedBloodPressureCallback) {
            return new int[]{BleKey.BLE_KEY_TIMED_BLOOD_PRESSURE.getCode()};
        }
        if (dataCallback instanceof MuslimTimeDisplayModeCallback) {
            return new int[]{BleKey.BLE_KEY_MUSLIM_TIME_DISPLAY_MODE.getCode()};
        }
        if (dataCallback instanceof FallDetectCallback) {
            return new int[]{BleKey.BLE_KEY_FALL_DETECT.getCode()};
        }
        if (dataCallback instanceof CountReminderIntervalCallback) {
            return new int[]{BleKey.BLE_KEY_COUNT_REMINDER_INTERVAL.getCode()};
        }
        // Two ids for one callback. The first is the one a timeout is reported against.
        if (dataCallback instanceof BrightTimeCallback) {
            return new int[]{BleKey.BLE_KEY_BRIGHT_SCREEN_TIME.getCode(), BleKey.BLE_KEY_BRIGHT_SCREEN_TIME_V2.getCode()};
        }
        // HrReminderCallback and BoReminderCallback come well before HrBoActualReminderCallback,
        // so an object implementing one of them and that interface gets the single reminder id,
        // not the actual-reminder id.
        if (dataCallback instanceof HrReminderCallback) {
            return new int[]{BleKey.BLE_KEY_HR_REMINDER.getCode()};
        }
        if (dataCallback instanceof BoReminderCallback) {
            return new int[]{BleKey.BLE_KEY_BO_REMINDER.getCode()};
        }
        // The V2 id is listed first, so timeout failures carry it.
        if (dataCallback instanceof SportDataPushCallback) {
            return new int[]{BleKey.BLE_KEY_SPORT_PUSH_V2.getCode(), BleKey.BLE_KEY_SPORT_PUSH.getCode()};
        }
        if (dataCallback instanceof Sport3ResultCallback) {
            return new int[]{BleKey.BLE_KEY_SPORT_RESULT.getCode()};
        }
        if (dataCallback instanceof LogCallback) {
            return new int[]{BleKey.BLE_KEY_LOG_DATA.getCode()};
        }
        if (dataCallback instanceof RemindCallControlCallback) {
            return new int[]{BleKey.BLE_KEY_CALL_REMIND_CONTROL.getCode()};
        }
        if (dataCallback instanceof MuslimCountControlCallback) {
            return new int[]{BleKey.BLE_KEY_MUSLIM_COUNT_CONTROL.getCode()};
        }
        if (dataCallback instanceof HealthDataControlCallback) {
            return new int[]{BleKey.BLE_KEY_HEALTH_DATA_CONTROL.getCode()};
        }
        // This id is a numeric literal rather than a BleKey code, so it does not follow changes to
        // BleKey. SportGetControlCallback is tested first, so an object that is also a
        // SportControlCallback gets this id and never the workout control id.
        if (dataCallback instanceof SportGetControlCallback) {
            return new int[]{394241};
        }
        if (dataCallback instanceof SportControlCallback) {
            return new int[]{BleKey.BLE_KEY_APP_WORKOUT_CONTROL.getCode()};
        }
        // Reached only if RemindCallControlCallback above did not match, so the call-remind
        // control id takes precedence for an object of both types.
        if (dataCallback instanceof CallRemindCallback) {
            return new int[]{BleKey.BLE_KEY_CALL_REMIND.getCode()};
        }
        if (dataCallback instanceof TakePhotoCallback) {
            return new int[]{BleKey.BLE_KEY_TAKE_PHOTO.getCode()};
        }
        if (dataCallback instanceof MusicPushSettingCallback) {
            return new int[]{BleKey.BLE_KEY_MUSIC_CONTROL.getCode()};
        }
        if (dataCallback instanceof MsgPushSettingCallback) {
            return new int[]{BleKey.BLE_KEY_MESSAGE_PUSH.getCode()};
        }
        // Maps to the same notification-switch id that AnswerCallbackAdapter lists, so that id
        // appears in both adapters' lists.
        if (dataCallback instanceof SwitchStatusCallback){
            return new int[]{BleKey.BLE_KEY_NOTIFICATION_SWITCH.getCode()};
        }
        // VibrationCountCallback precedes VibrationIntervalCallback near the end, so the vibration
        // id wins for an object of both types.
        if (dataCallback instanceof VibrationCountCallback){
            return new int[]{BleKey.BLE_KEY_VIBRATION.getCode()};
        }
        if (dataCallback instanceof BtNameCallback){
            return new int[]{BleKey.BLE_KEY_BT_NAME.getCode()};
        }
        // FactoryInCallback precedes FactoryTestCallback, so an object of both types gets the
        // factory-in id.
        if (dataCallback instanceof FactoryInCallback){
            return new int[]{BleKey.BLE_KEY_FACTORY_IN.getCode()};
        }
        if (dataCallback instanceof BrightCallback){
            return new int[]{BleKey.BLE_KEY_RAISE_BRIGHT_SCREEN.getCode()};
        }
        // AlarmCallback precedes AlarmVibrationDurationCallback, so an object of both types gets
        // only the alarm id.
        if (dataCallback instanceof AlarmCallback){
            return new int[]{BleKey.BLE_KEY_ALARM.getCode()};
        }
        if (dataCallback instanceof DateFormatCallback){
            return new int[]{BleKey.BLE_KEY_DATE_FORMAT.getCode()};
        }
        if (dataCallback instanceof MuslimFlashCountCallback) {
            return new int[]{BleKey.BLE_KEY_MUSLIM_FLASH_COUNT.getCode()};
        }
        if (dataCallback instanceof MuslimCountCleanCallback) {
            return new int[]{BleKey.BLE_KEY_MUSLIM_COUNT_CLEAR.getCode()};
        }
        if (dataCallback instanceof MuslimGoalCallback) {
            return new int[]{BleKey.BLE_KEY_MUSLIM_GOAL_MODE.getCode()};
        }
        if (dataCallback instanceof TimedBodyTemperatureCallback){
            return new int[]{BleKey.BLE_KEY_TIMED_BODY_TEMPERATURE.getCode()};
        }
        // One callback covers nine ids. The first, the live heart rate, is the id a timeout reports.
        if (dataCallback instanceof HealthDataBroCallback){
            // The array order fixes ids[0]; moving another id to the front would change the msgId
            // a timeout passes to onFail, though dataCallback.onFail never sees that id.
            return new int[]{
                    BleKey.BLE_KEY_REAL_TIME_HEART_RATE.getCode(),
                    BleKey.BLE_KEY_REAL_TIME_STEP.getCode(),
                    BleKey.BLE_KEY_REAL_TIME_BLOOD_OXYGEN.getCode(),
                    BleKey.BLE_KEY_REAL_TIME_PRESSURE.getCode(),
                    BleKey.BLE_KEY_REAL_TIME_HRV.getCode(),
                    BleKey.BLE_KEY_REAL_TIME_BLOOD_SUGAR.getCode(),
                    BleKey.BLE_KEY_REAL_TIME_MUSLIM_COUNT.getCode(),
                    BleKey.BLE_KEY_REAL_TIME_BLOOD_PRESSURE.getCode(),
                    BleKey.BLE_KEY_REAL_TIME_TEMPERATURE.getCode()};
        }
        // The three sensor raw branches are ordered data, history, control; since
        // SensorRawControlCallback comes after DeviceControlCallback, an object that is both gets
        // the device-control id.
        if (dataCallback instanceof SensorRawDataCallback) {
            return new int[]{BleKey.BLE_KEY_SENSOR_RAW_DATA.getCode()};
        }
        if (dataCallback instanceof SensorHistoryRawCallback) {
            return new int[]{BleKey.BLE_KEY_SENSOR_HISTORY_RAW.getCode()};
        }
        if (dataCallback instanceof SensorRawControlCallback) {
            return new int[]{BleKey.BLE_KEY_SENSOR_RAW_CONTROL.getCode()};
        }
        if (dataCallback instanceof AlarmVibrationDurationCallback) {
            return new int[]{BleKey.BLE_KEY_ALARM_VIBRATION_DURATION.getCode()};
        }
        if (dataCallback instanceof VibrationIntervalCallback) {
            return new int[]{BleKey.BLE_KEY_VIBRATION_INTERVAL.getCode()};
        }
        if (dataCallback instanceof TouchEventCallback) {
            return new int[]{BleKey.BLE_KEY_TOUCH_EVENT.getCode()};
        }
        if (dataCallback instanceof FactoryTestCallback) {
            return new int[]{BleKey.BLE_KEY_FACTORY_TEST.getCode()};
        }
        if (dataCallback instanceof HrBoActualReminderCallback) {
            return new int[]{BleKey.BLE_KEY_HR_BO_ACTUAL_REMINDER.getCode()};
        }
        if (dataCallback instanceof MuslimAlarmWakeupCallback) {
            return new int[]{BleKey.BLE_KEY_MUSLIM_ALARM_WAKEUP.getCode()};
        }
        if (dataCallback instanceof MuslimCountDebugCallback) {
            return new int[]{BleKey.BLE_KEY_MUSLIM_COUNT_DEBUG.getCode()};
        }
        // FindPhoneCallback is reached only when every interface above, including
        // FindDeviceControlCallback, failed to match.
        if (dataCallback instanceof FindPhoneCallback) {
            return new int[]{BleKey.BLE_KEY_FIND_PHONE.getCode()};
        }
        // An unmatched or null callback gets an empty array, never null, so code reading
        // ids.length, as onMessage does, needs no null check.
        return new int[0];
    }

    @Override
    public final BaseDataCallback getCallback() {
        // Returns the wrapped callback as given, which may be null.
        return dataCallback;
    }

    @Override
    public final void dispatchAnswer(int msgid) {
        // msgid is ignored: every answer, whichever id it carries, becomes an onSuccess. Unlike
        // dispatchResult, it leaves queued what-0 messages in place, so a timeout failure can
        // still follow a success.
        handler.sendEmptyMessage(1);
    }

    @Override
    public final void dispatchResult(T data) {
        // Cancels every queued what-0 message before the result is queued, so a result that
        // arrives before the timeout fires prevents the later code-6 failure.
        handler.removeMessages(0);

        Message message = new Message();
        message.what = 3;
        // data is stored untyped and cast back to T in onMessage; that cast is unchecked, so a
        // value of the wrong type would fail only where onResult's implementation uses it.
        message.obj = data;
        handler.sendMessage(message);
    }

    @Override
    public final void onFail(int msgId, int errorCode) {
        Message message = new Message();
        message.what = 2;
        // Only errorCode is carried and msgId is dropped, so dataCallback.onFail sees the code but
        // not which id failed. Example: a timed-out BrightTimeCallback calls onFail with the
        // bright-screen-time id and 6, which arrives as onFail(6).
        message.obj = errorCode;
        handler.sendMessage(message);
    }

    // what: 0 超时, 1 成功, 2 失败, 3 结果
    @Override
    public final void onMessage(Message msg) {
        // A timeout does not call dataCallback directly. It goes through onFail with code 6 and
        // the first command id, which posts a what-2 message, so the failure arrives on a later
        // handler turn. Any what other than 0 to 3 is ignored. Without command ids the msgId is 0.
        if (msg.what == 0) {
            // getCommandIds rebuilds the array on each timeout, and only its first element is
            // used.
            int[] ids = this.getCommandIds();
            onFail(ids.length > 0 ? ids[0] : 0, 6);
        } else if (msg.what == 1) {
            if (dataCallback != null) {
                dataCallback.onSuccess();
            }
        } else if (msg.what == 2) {
            if (dataCallback != null) {
                // Unboxes the Integer that onFail stored; every what-2 message sent in this class
                // comes from onFail.
                dataCallback.onFail((int) msg.obj);
            }
        } else if (msg.what == 3) {
            if (dataCallback != null) {
                dataCallback.onResult((T) msg.obj);
            }
        }
    }
}
