package com.example.blesdk.internal.obfuscated

import com.example.blesdk.DHBleSdk
import com.example.blesdk.bean.sync.BloodOxySyncBean
import com.example.blesdk.bean.sync.BloodPressSyncBean
import com.example.blesdk.bean.sync.BloodSugarSyncBean
import com.example.blesdk.bean.sync.BodyTempSyncBean
import com.example.blesdk.bean.sync.HeartRateSyncBean
import com.example.blesdk.bean.sync.HrvSyncBean
import com.example.blesdk.bean.sync.JLSleepSyncBean
import com.example.blesdk.bean.sync.JLStepSyncBean
import com.example.blesdk.bean.sync.MuslimCountSyncBean
import com.example.blesdk.bean.sync.PressureSyncBean
import com.example.blesdk.bean.sync.SleepItemBean
import com.example.blesdk.bean.sync.SleepSyncBean
import com.example.blesdk.bean.sync.StepItemBean
import com.example.blesdk.bean.sync.StepSyncBean
import com.example.blesdk.blering.BaseDataCallback
import com.example.blesdk.blering.DeviceDataCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.data.SyncBloodSugarCallback
import com.example.blesdk.callback.data.SyncBoCallback
import com.example.blesdk.callback.data.SyncBpCallback
import com.example.blesdk.callback.data.SyncHeartRateCallback
import com.example.blesdk.callback.data.SyncHrvCallback
import com.example.blesdk.callback.data.SyncMuslimCountCallback
import com.example.blesdk.callback.data.SyncPressureCallback
import com.example.blesdk.callback.data.SyncSleepJLCallback
import com.example.blesdk.callback.data.SyncStepJLCallback
import com.example.blesdk.callback.data.SyncTempCallback
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A health sync: reads the ring's stored records type by type, in one batch on the command queue:
 * today's steps (StepSyncCallback), earlier days' steps, sleep, heart rate, blood oxygen, HRV,
 * pressure, then blood pressure, temperature, blood sugar and the counter, each only when the
 * function menu lists it. Each type reaches syncCallbacks as it arrives, with the progress; after
 * the last read comes onSyncFinish, or onSyncError with the last failure code when no read
 * returned anything.
 */
class HealthDataSyncer(@JvmField val tag: String) {
    val syncCallbacks: MutableCollection<HealthDataSyncCallback> = CopyOnWriteArrayList()

    /** The subscribed callbacks of the latest sync, dropped when a new one starts. */
    private val subscribed = ArrayList<BaseDataCallback<*>>()
    private var total = 0
    private var done = 0
    private var delivered = 0
    private var lastError = 0

    /** One read's end: its records for the app (none after a failure), then the progress. */
    private abstract inner class Read<T> : DeviceDataCallback<T> {
        fun result(deliver: (HealthDataSyncCallback) -> Unit) {
            delivered++
            syncCallbacks.forEach(deliver)
            end()
        }

        override fun onSuccess() {}

        override fun onFail(errorCode: Int) {
            LogUtil.log(LogUtil.DEFAULT, tag, "read failed [$errorCode]")
            lastError = errorCode
            end()
        }

        private fun end() {
            DHBleSdk.dispose(this)
            done++
            syncCallbacks.forEach { it.onSyncProgress(done * 100 / total) }
            if (done == total) finish()
        }
    }

    fun start() {
        subscribed.forEach { DHBleSdk.dispose(it) }
        subscribed.clear()
        total = 0
        done = 0
        delivered = 0
        lastError = 0
        val menu = RingBleDataManager.menuBean
        val commands = ArrayList<BleCommand>()
        fun read(supported: Boolean?, key: BleKey, callback: DeviceDataCallback<*>, own: Boolean = true) {
            if (supported == false) return
            subscribed.add(callback)
            DHBleSdk.subscribeData(callback)
            // Sleep reads close with the ring's DELETE-flag frame after the end; others end on a header-only frame.
            val type = if (key == BleKey.BLE_KEY_SLEEP_DATA) SendDataType.GET_SLEEP else SendDataType.GET_UNTIL_EMPTY
            commands.add(BleCommand(type, key, KeyFlag.READ, ByteArray(0), false))
            if (own) total++
        }
        read(menu?.isStep, BleKey.BLE_KEY_TODAY_STEP, StepSyncCallback(this), false)
        read(menu?.isStep, BleKey.BLE_KEY_HISTORY_STEP, object : Read<List<JLStepSyncBean>>(), SyncStepJLCallback {
            override fun onResult(data: List<JLStepSyncBean>) = result { it.onSyncStep(stepDays(data)) }
        })
        read(menu?.isSleep, BleKey.BLE_KEY_SLEEP_DATA, object : Read<List<JLSleepSyncBean>>(), SyncSleepJLCallback {
            override fun onResult(data: List<JLSleepSyncBean>) = result { it.onSyncSleep(nights(data)) }
        })
        read(menu?.isHr, BleKey.BLE_KEY_HEART_RATE_DATA, object : Read<List<HeartRateSyncBean>>(), SyncHeartRateCallback {
            override fun onResult(data: List<HeartRateSyncBean>) = result { it.onSyncHr(data) }
        })
        read(menu?.isBloodOxy, BleKey.BLE_KEY_BLOOD_OXYGEN_DATA, object : Read<List<BloodOxySyncBean>>(), SyncBoCallback {
            override fun onResult(data: List<BloodOxySyncBean>) = result { it.onSyncBo(data) }
        })
        read(menu?.isHrv, BleKey.BLE_KEY_HRV_DATA, object : Read<List<HrvSyncBean>>(), SyncHrvCallback {
            override fun onResult(data: List<HrvSyncBean>) = result { it.onSyncHrv(data) }
        })
        read(menu?.isPressure, BleKey.BLE_KEY_PRESSURE_DATA, object : Read<List<PressureSyncBean>>(), SyncPressureCallback {
            override fun onResult(data: List<PressureSyncBean>) = result { it.onSyncPressure(data) }
        })
        read(menu?.isBloodPress == true, BleKey.BLE_KEY_BLOOD_PRESSURE_DATA, object : Read<List<BloodPressSyncBean>>(), SyncBpCallback {
            override fun onResult(data: List<BloodPressSyncBean>) = result { it.onSyncBp(data) }
        })
        read(menu?.isDataTypeTemperature == true, BleKey.BLE_KEY_TEMPERATURE_DATA, object : Read<List<BodyTempSyncBean>>(), SyncTempCallback {
            override fun onResult(data: List<BodyTempSyncBean>) = result { it.onSyncTemp(data) }
        })
        read(menu?.isBloodSugar == true, BleKey.BLE_KEY_BLOOD_SUGAR_DATA, object : Read<List<BloodSugarSyncBean>>(), SyncBloodSugarCallback {
            override fun onResult(data: List<BloodSugarSyncBean>) = result { it.onSyncBloodSugar(data) }
        })
        read(menu?.isMuslimCountData == true, BleKey.BLE_KEY_MUSLIM_COUNT_DATA, object : Read<List<MuslimCountSyncBean>>(), SyncMuslimCountCallback {
            override fun onResult(data: List<MuslimCountSyncBean>) = result { it.onSyncMuslimCount(data) }
        })
        LogUtil.log(LogUtil.DEFAULT, tag, "sync ${commands.size} reads")
        if (total == 0) finish() else RingBleDataManager.enqueueBatch(CmdBatch(commands))
    }

    private fun finish() {
        syncCallbacks.forEach { if (total == 0 || delivered > 0) it.onSyncFinish() else it.onSyncError(lastError) }
    }

    /** Earlier days' step records (1282) as one StepSyncBean per day, with the records as items. */
    private fun stepDays(records: List<JLStepSyncBean>): List<StepSyncBean> =
        records.groupBy { it.date }.map { (date, day) ->
            StepSyncBean().apply {
                setDate(date)
                setHour(day.first().hour)
                time = day.minOf { it.time }
                totalSteps = day.sumOf { it.steps }
                totalCalorie = day.sumOf { it.calorie }
                totalDistance = day.sumOf { it.distance }
                items = day.map {
                    StepItemBean().apply { timestamp = it.time; steps = it.steps; calorie = it.calorie; distance = it.distance }
                }
                setItemCount(day.size)
            }
        }

    /**
     * Sleep records (1285) as nights. Each record starts a stage that lasts until the next record;
     * its sleep model is the stage type (0 awake, 1 light, 2 deep, 3 REM). An awake record with no
     * record in the hour after it is the wake-up that ends a night; a night without one is still
     * running and waits for a later sync.
     */
    private fun nights(records: List<JLSleepSyncBean>): List<SleepSyncBean> {
        val nights = ArrayList<SleepSyncBean>()
        val sorted = records.sortedBy { it.time }
        var night = ArrayList<JLSleepSyncBean>()
        for ((index, record) in sorted.withIndex()) {
            night.add(record)
            val next = sorted.getOrNull(index + 1)
            if (record.sleepModel.toInt() != 0 || next != null && next.time - record.time <= 3600) continue
            val stages = night.zipWithNext { stage, following ->
                SleepItemBean().apply {
                    len = ((following.time - stage.time) / 60).toInt()
                    sleepType = stage.sleepModel.toInt()
                }
            }
            if (stages.isNotEmpty()) {
                nights.add(SleepSyncBean().apply {
                    asleepTime = night.first().time
                    awakeTime = record.time
                    time = record.time
                    items = stages
                    totalSleepTime = stages.filter { it.sleepType != 0 }.sumOf { it.len }
                })
            }
            night = ArrayList()
        }
        return nights
    }
}
