package com.example.blesdk

import android.content.Context
import com.example.blesdk.bean.function.AlarmRemainderBean
import com.example.blesdk.bean.function.DrinkReminderBean
import com.example.blesdk.bean.function.MsgPushBean
import com.example.blesdk.ble.ScanBleService
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.BaseDataCallback
import com.example.blesdk.blering.DeviceDataCallback
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.status.CommonStatusCallback
import com.example.blesdk.internal.obfuscated.AnswerCallbackAdapter
import com.example.blesdk.internal.obfuscated.BleKey
import com.example.blesdk.internal.obfuscated.CallbackRegistry
import com.example.blesdk.internal.obfuscated.DeviceCallbackAdapter
import com.example.blesdk.internal.obfuscated.HealthDataSyncer
import com.example.blesdk.internal.obfuscated.KeyFlag
import com.example.blesdk.internal.obfuscated.RingBleDataManager
import com.example.blesdk.internal.obfuscated.RingConnectBleManager
import com.example.blesdk.internal.obfuscated.SendDataType
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.TimeZone

/**
 * The app's entry to the ring SDK: the link, the subscriptions of its callbacks and the commands.
 */
object DHBleSdk {
    private val syncer = HealthDataSyncer("HealthDataSyncer")

    fun initSDK(context: Context) {
        RingConnectBleManager.init(context)
        ScanBleService.getService().initBle(context.applicationContext)
        // The engine registers itself as the link's listener on first use.
        RingBleDataManager.menuBean
    }

    fun setConnectBleCallback(callback: RingConnectBleCallback) {
        RingConnectBleManager.ringCallback = callback
    }

    fun connectDeviceWithModel(device: BleDevice) = RingConnectBleManager.connect(device)

    fun disconnect() = RingConnectBleManager.disconnect()

    fun isBleConnected(): Boolean = RingConnectBleManager.isRingConnected

    fun getSDKVersion(): String = "1.0.0"

    /** Registers the callback once for the replies of its kind (DeviceCallbackAdapter). */
    @Suppress("UNCHECKED_CAST")
    fun subscribeData(callback: DeviceDataCallback<*>) {
        val registry = CallbackRegistry.getInstance()
        if (!registry.hasCallback(callback)) {
            registry.callbacks.add(DeviceCallbackAdapter(callback as DeviceDataCallback<Any?>))
        }
    }

    fun subscribeStatus(callback: CommonStatusCallback) {
        val registry = CallbackRegistry.getInstance()
        if (!registry.hasCallback(callback)) {
            registry.callbacks.add(AnswerCallbackAdapter(callback))
        }
    }

    fun dispose(callback: BaseDataCallback<*>) {
        CallbackRegistry.getInstance().callbacks.removeIf { it.callback === callback }
    }

    fun getPowerJL() = read(BleKey.BLE_KEY_POWER)

    fun getFirmwareVersionJL() = read(BleKey.BLE_KEY_FIRMWARE)

    /** The time itself is filled in when the command is sent. */
    fun setDateJL() = set(BleKey.BLE_KEY_TIME)

    /** type: 3 heart rate, 9 blood oxygen, 10 HRV, 13 stress; onOff 1 starts, 0 stops. */
    fun controlHealthDataJL(type: Byte, onOff: Byte) = set(BleKey.BLE_KEY_HEALTH_DATA_CONTROL, type, onOff)

    fun setTimedHeartRateJL(setting: DrinkReminderBean) = set(BleKey.BLE_KEY_TIMED_HEART_RATE, *timed(setting))

    fun setTimedBloodOxygenJL(setting: DrinkReminderBean) = set(BleKey.BLE_KEY_TIMED_BLOOD_OXYGEN, *timed(setting))

    fun setTimedHRVJL(setting: DrinkReminderBean) = set(BleKey.BLE_KEY_TIMED_HRV, *timed(setting))

    fun controlFindDeviceJL() = set(BleKey.BLE_KEY_FIND_DEVICE)

    fun setAlarmVibrationDuration(seconds: Int) = set(BleKey.BLE_KEY_ALARM_VIBRATION_DURATION, seconds.toByte())

    fun deviceSetHrAlertCmd(enable: Int, max: Int, min: Int) =
        set(BleKey.BLE_KEY_HR_REMINDER, enable.toByte(), max.toByte(), min.toByte())

    fun deviceSetBoAlertCmd(enable: Int, min: Int) = set(BleKey.BLE_KEY_BO_REMINDER, enable.toByte(), min.toByte())

    /**
     * One command per alarm: a deleted alarm sends its id; others send the 28-byte record that
     * CallbackRegistry.parseAlarmRemainder reads (id, days and switch, 3 spare bytes, hour, minute,
     * 21-byte UTF-8 tag).
     */
    fun setAlarmRemindJL(alarms: List<AlarmRemainderBean>) {
        for (alarm in alarms) {
            if (alarm.isDelete) {
                val id = byteArrayOf(alarm.alarmId.toByte())
                RingBleDataManager.enqueueCommand(BleKey.BLE_KEY_ALARM, KeyFlag.DELETE, id, SendDataType.SET_ACK)
                continue
            }
            val days = alarm.repeatModel ?: IntArray(7)
            var bits = if (alarm.isOpen) 0x80 else 0
            if (days[0] != 0) bits = bits or 0x40
            for (day in 1..6) if (days[day] != 0) bits = bits or (1 shl (day - 1))
            val record = ByteArray(28)
            record[0] = alarm.alarmId.toByte()
            record[1] = bits.toByte()
            record[5] = alarm.startHour.toByte()
            record[6] = alarm.startMin.toByte()
            val tag = (alarm.alarmTag ?: "").toByteArray(StandardCharsets.UTF_8)
            tag.copyInto(record, 7, 0, minOf(tag.size, 21))
            val flag = if (alarm.isAdd) KeyFlag.CREATE else KeyFlag.UPDATE
            RingBleDataManager.enqueueCommand(BleKey.BLE_KEY_ALARM, flag, record, SendDataType.SET_ACK)
        }
    }

    // Time format: date-format key 542 (its parser reads one mode byte); [1] 24-hour, [0] 12-hour.
    fun ringSetTimeformat(format: Int) = set(BleKey.BLE_KEY_DATE_FORMAT, format.toByte())

    // App state: device-control key 546 (answered without a parser); [1] foreground, [2] background.
    fun appFrontAndBackSwitch(state: Int) = set(BleKey.BLE_KEY_DEVICE_CONTROL, state.toByte())

    // Message 1025: type, time (4 B, local s since 2000), title, content, app id (length byte + UTF-8).
    fun setPushMsgJL(message: MsgPushBean) {
        val local = (message.timeMill + TimeZone.getDefault().getOffset(message.timeMill)) / 1000 - 946684800
        val out = ByteArrayOutputStream()
        out.write(message.msgType)
        for (shift in intArrayOf(24, 16, 8, 0)) out.write((local shr shift).toInt())
        for (text in listOf(message.title, message.content, message.appId)) {
            val bytes = (text ?: "").toByteArray(StandardCharsets.UTF_8)
            out.write(minOf(bytes.size, 255))
            out.write(bytes, 0, minOf(bytes.size, 255))
        }
        RingBleDataManager.enqueueCommand(BleKey.BLE_KEY_MESSAGE_PUSH, KeyFlag.UPDATE, out.toByteArray(), SendDataType.SET_ACK)
    }

    /** Starts a sync of the ring's stored records; callback hears its data, progress and end. */
    fun syncAllHealthData(callback: HealthDataSyncCallback) {
        syncer.syncCallbacks.add(callback)
        syncer.start()
    }

    fun removeHealthDataCallBack(callback: HealthDataSyncCallback) {
        syncer.syncCallbacks.remove(callback)
    }

    /** A timed setting as the parsers read it: switch, start and end hour and minute, interval. */
    private fun timed(setting: DrinkReminderBean) = byteArrayOf(
        (if (setting.isOpen) 1 else 0).toByte(), setting.startHour.toByte(), setting.startMin.toByte(),
        setting.endHour.toByte(), setting.endMin.toByte(), setting.remindDuration.toByte()
    )

    private fun read(key: BleKey) =
        RingBleDataManager.enqueueCommand(key, KeyFlag.READ, ByteArray(0), SendDataType.GET_ACK)

    private fun set(key: BleKey, vararg payload: Byte) =
        RingBleDataManager.enqueueCommand(key, KeyFlag.UPDATE, payload, SendDataType.SET_ACK)
}
