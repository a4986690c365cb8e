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
     * Messages posted here come back through onMessage, so every call into dataCallback happens on
     * the handler's thread, not on the thread that called dispatchAnswer, dispatchResult or
     * onFail.
     */
    public final WeakHandler<DeviceCallbackAdapter<T>> handler = new WeakHandler<>(this);
    /**
     * May be null. onMessage checks it before each delivery, and getCommandIds then matches
     * nothing and returns an empty array.
     */
    public final DeviceDataCallback<T> dataCallback;

    public DeviceCallbackAdapter(DeviceDataCallback<T> dataCallback) {
        this.dataCallback = dataCallback;
    }

    /**
     * Maps the callback's interface to the command ids it listens for. Checks run top to bottom
     * and the first match returns. An object implementing several of these interfaces only gets
     * the ids of the earliest check, so moving a check changes routing for such objects. A
     * callback matching none of them gets an empty array. Element 0 is also the msgId that
     * onMessage reports on timeout.
     */
    @Override
    public final int[] getCommandIds() {
        if (dataCallback instanceof BindInfoCallback){
            return new int[]{769};
        }
        if (dataCallback instanceof LoginDeviceCallback){
            return new int[]{770};
        }
        if (dataCallback instanceof SupportCallback){
            return new int[]{611};
        }
        if (dataCallback instanceof PowerCallback){
            return new int[]{515};
        }
        if (dataCallback instanceof FirmwareCallback){
            return new int[]{516};
        }
        if (dataCallback instanceof DeviceControlCallback){
            return new int[]{546};
        }
        // Checked before SyncStepJLCallback. If one object implements both, 1306 is returned and
        // 1282 never is.
        if (dataCallback instanceof SyncStepJL2Callback){
            return new int[]{1306};
        }
        if (dataCallback instanceof SyncStepJLCallback){
            return new int[]{1282};
        }
        if (dataCallback instanceof SyncSleepJLCallback){
            return new int[]{1285};
        }
        if (dataCallback instanceof SyncHeartRateCallback){
            return new int[]{1283};
        }
        if (dataCallback instanceof SyncBpCallback){
            return new int[]{1284};
        }
        if (dataCallback instanceof SyncBoCallback){
            return new int[]{1289};
        }
        if (dataCallback instanceof SyncTempCallback){
            return new int[]{1288};
        }
        if (dataCallback instanceof SyncHrvCallback){
            return new int[]{1290};
        }
        if (dataCallback instanceof SyncPressureCallback){
            return new int[]{1293};
        }
        if (dataCallback instanceof SyncBloodSugarCallback){
            return new int[]{1296};
        }
        if (dataCallback instanceof SyncMuslimCountCallback){
            return new int[]{1303};
        }
        if (dataCallback instanceof FindDeviceControlCallback){
            return new int[]{564};
        }
        if (dataCallback instanceof BrightLedLevelCallback){
            return new int[]{614};
        }
        if (dataCallback instanceof VideoHidCallback){
            return new int[]{612};
        }
        if (dataCallback instanceof WearHandCallback){
            return new int[]{616};
        }
        if (dataCallback instanceof MuslimCountSwitchCallback) {
            return new int[]{632};
        }
        if (dataCallback instanceof MuslimCountResetModeCallback) {
            return new int[]{640};
        }
        if (dataCallback instanceof TimedHeartRateCallback) {
            return new int[]{534};
        }
        if (dataCallback instanceof TimedBloodOxygenCallback) {
            return new int[]{549};
        }
        if (dataCallback instanceof TimedHrvCallback) {
            return new int[]{618};
        }
        if (dataCallback instanceof TimedPPGCallback) {
            return new int[]{638};
        }
        if (dataCallback instanceof TimedStressCallback) {
            return new int[]{619};
        }
        if (dataCallback instanceof TimedBloodSugarCallback) {
            return new int[]{622};
        }
        if (dataCallback instanceof TimedBloodPressureCallback) {
            return new int[]{636};
        }
        if (dataCallback instanceof MuslimTimeDisplayModeCallback) {
            return new int[]{639};
        }
        if (dataCallback instanceof FallDetectCallback) {
            return new int[]{637};
        }
        if (dataCallback instanceof CountReminderIntervalCallback) {
            return new int[]{644};
        }
        // Two ids for one callback. 520 comes first, so a timeout is reported against 520.
        if (dataCallback instanceof BrightTimeCallback) {
            return new int[]{520, 626};
        }
        if (dataCallback instanceof HrReminderCallback) {
            return new int[]{633};
        }
        if (dataCallback instanceof BoReminderCallback) {
            return new int[]{634};
        }
        // 628 is listed before 547, so timeout failures carry 628.
        if (dataCallback instanceof SportDataPushCallback) {
            return new int[]{628, 547};
        }
        if (dataCallback instanceof Sport3ResultCallback) {
            return new int[]{1308};
        }
        if (dataCallback instanceof LogCallback) {
            return new int[]{1291};
        }
        if (dataCallback instanceof RemindCallControlCallback) {
            return new int[]{1034};
        }
        if (dataCallback instanceof MuslimCountControlCallback) {
            return new int[]{1552};
        }
        if (dataCallback instanceof HealthDataControlCallback) {
            return new int[]{1545};
        }
        if (dataCallback instanceof SportGetControlCallback) {
            return new int[]{394241};
        }
        if (dataCallback instanceof SportControlCallback) {
            return new int[]{1540};
        }
        if (dataCallback instanceof CallRemindCallback) {
            return new int[]{1539};
        }
        if (dataCallback instanceof TakePhotoCallback) {
            return new int[]{1537};
        }
        if (dataCallback instanceof MusicPushSettingCallback) {
            return new int[]{1026};
        }
        if (dataCallback instanceof MsgPushSettingCallback) {
            return new int[]{1025};
        }
        if (dataCallback instanceof SwitchStatusCallback){
            return new int[]{532};
        }
        if (dataCallback instanceof VibrationCountCallback){
            return new int[]{523};
        }
        if (dataCallback instanceof BtNameCallback){
            return new int[]{613};
        }
        if (dataCallback instanceof FactoryInCallback){
            return new int[]{615};
        }
        if (dataCallback instanceof BrightCallback){
            return new int[]{524};
        }
        if (dataCallback instanceof AlarmCallback){
            return new int[]{528};
        }
        if (dataCallback instanceof DateFormatCallback){
            return new int[]{542};
        }
        if (dataCallback instanceof MuslimFlashCountCallback) {
            return new int[]{627};
        }
        if (dataCallback instanceof MuslimCountCleanCallback) {
            return new int[]{623};
        }
        if (dataCallback instanceof MuslimGoalCallback) {
            return new int[]{608};
        }
        if (dataCallback instanceof TimedBodyTemperatureCallback){
            return new int[]{539};
        }
        // One callback covers nine ids. 548, being first, is the id a timeout reports.
        if (dataCallback instanceof HealthDataBroCallback){
            return new int[]{
                    548,
                    589,
                    590,
                    591,
                    617,
                    620,
                    595,
                    561,
                    560};
        }
        if (dataCallback instanceof SensorRawDataCallback) {
            return new int[]{763};
        }
        if (dataCallback instanceof SensorHistoryRawCallback) {
            return new int[]{1310};
        }
        if (dataCallback instanceof SensorRawControlCallback) {
            return new int[]{762};
        }
        if (dataCallback instanceof AlarmVibrationDurationCallback) {
            return new int[]{642};
        }
        if (dataCallback instanceof VibrationIntervalCallback) {
            return new int[]{643};
        }
        if (dataCallback instanceof TouchEventCallback) {
            return new int[]{1030};
        }
        if (dataCallback instanceof FactoryTestCallback) {
            return new int[]{2570};
        }
        if (dataCallback instanceof HrBoActualReminderCallback) {
            return new int[]{635};
        }
        if (dataCallback instanceof MuslimAlarmWakeupCallback) {
            return new int[]{629};
        }
        if (dataCallback instanceof MuslimCountDebugCallback) {
            return new int[]{630};
        }
        if (dataCallback instanceof FindPhoneCallback) {
            return new int[]{1538};
        }
        return new int[0];
    }

    @Override
    public final BaseDataCallback getCallback() {
        return dataCallback;
    }

    /**
     * The device's msgid is ignored. Any answer becomes a what-1 message and so a plain
     * onSuccess(). Unlike dispatchResult, this leaves a queued timeout message in place.
     */
    @Override
    public final void dispatchAnswer(int msgid) {
        handler.sendEmptyMessage(1);
    }

    @Override
    public final void dispatchResult(T data) {
        // Drops any queued what-0 message, which onMessage treats as a timeout, so a result that
        // arrives first is not followed by a spurious failure. Only this path cancels it;
        // dispatchAnswer and onFail do not.
        handler.removeMessages(0);

        Message message = new Message();
        message.what = 3;
        // A null data is passed through as is and reaches onResult unchanged.
        message.obj = data;
        handler.sendMessage(message);
    }

    /**
     * msgId is not forwarded. Only errorCode reaches dataCallback, boxed into obj here and unboxed
     * again in onMessage.
     */
    @Override
    public final void onFail(int msgId, int errorCode) {
        Message message = new Message();
        message.what = 2;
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
            int[] ids = this.getCommandIds();
            onFail(ids.length > 0 ? ids[0] : 0, 6);
        } else if (msg.what == 1) {
            // With a null dataCallback, messages 1 to 3 are consumed silently.
            if (dataCallback != null) {
                dataCallback.onSuccess();
            }
        } else if (msg.what == 2) {
            if (dataCallback != null) {
                dataCallback.onFail((int) msg.obj);
            }
        } else if (msg.what == 3) {
            if (dataCallback != null) {
                // Unchecked cast. obj was set from a T in dispatchResult, so it holds as long as
                // nothing else posts what 3 to this handler.
                dataCallback.onResult((T) msg.obj);
            }
        }
    }
}
