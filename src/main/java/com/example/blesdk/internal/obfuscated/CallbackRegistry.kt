/*
 * Decodes reply and push frames from a BLE ring and passes the results to the callbacks registered
 * for each command id. handleFrame is the entry point. It either acknowledges a short setting
 * reply by handing the command id to the matching callbacks, or picks a parse method from the
 * companion object by the frame's key and gives it the payload plus the callbacks returned by
 * findCallbacks. Most parse methods read fields at fixed offsets from payload byte 3 onward, build
 * a bean or a list of beans, and report through dispatchResult or onFail. Besides the callbacks
 * list, the one piece of shared state is RingBleDataManager.menuBean: parseDeviceSupportV2 writes
 * it and parseTodayStep reads it, so the function-list reply must arrive first for the device's
 * step interval to apply. An exception that a parser does not catch itself reaches handleFrame and
 * becomes onFail(cmdId, 4).
 */
package com.example.blesdk.internal.obfuscated

import android.util.Log

import com.example.blesdk.bean.function.AlarmRemainderBean
import com.example.blesdk.bean.function.BaseAnswerBean
import com.example.blesdk.bean.function.BindInfoBean
import com.example.blesdk.bean.function.BoReminderBean
import com.example.blesdk.bean.function.BrightScreenBean
import com.example.blesdk.bean.function.BrightScreenLedBean
import com.example.blesdk.bean.function.BrightScreenTimeBean
import com.example.blesdk.bean.function.BrightVibrationBean
import com.example.blesdk.bean.function.BtNameBean
import com.example.blesdk.bean.function.DrinkReminderBean
import com.example.blesdk.bean.function.FactoryInBean
import com.example.blesdk.bean.function.FirmVersionBean
import com.example.blesdk.bean.function.HrBoActualReminderBean
import com.example.blesdk.bean.function.HrReminderBean
import com.example.blesdk.bean.function.MuslimAlarmWakeupBean
import com.example.blesdk.bean.function.MuslimFlashCountBean
import com.example.blesdk.bean.function.MuslimGoalModeBean
import com.example.blesdk.bean.function.PowerBean
import com.example.blesdk.bean.function.SensorHistoryRawBean
import com.example.blesdk.bean.function.SensorRawDataBean
import com.example.blesdk.bean.function.SupportMenuBean
import com.example.blesdk.bean.function.SwitchStatusBean
import com.example.blesdk.bean.function.VideoHidBean
import com.example.blesdk.bean.sync.BloodOxyItemBean
import com.example.blesdk.bean.sync.BloodOxySyncBean
import com.example.blesdk.bean.sync.BloodPressItemBean
import com.example.blesdk.bean.sync.BloodPressSyncBean
import com.example.blesdk.bean.sync.BloodSugarItemBean
import com.example.blesdk.bean.sync.BloodSugarSyncBean
import com.example.blesdk.bean.sync.BoPartData
import com.example.blesdk.bean.sync.BodyTempItemBean
import com.example.blesdk.bean.sync.BodyTempSyncBean
import com.example.blesdk.bean.sync.BpPartData
import com.example.blesdk.bean.sync.HealthDataSyncBean
import com.example.blesdk.bean.sync.HeartRateItemBean
import com.example.blesdk.bean.sync.HeartRateSyncBean
import com.example.blesdk.bean.sync.HrPartData
import com.example.blesdk.bean.sync.HrvItemBean
import com.example.blesdk.bean.sync.HrvSyncBean
import com.example.blesdk.bean.sync.JLSleepSyncBean
import com.example.blesdk.bean.sync.JLStepSyncBean
import com.example.blesdk.bean.sync.MuslimCountItemBean
import com.example.blesdk.bean.sync.MuslimCountSyncBean
import com.example.blesdk.bean.sync.NewSportBean
import com.example.blesdk.bean.sync.PressureItemBean
import com.example.blesdk.bean.sync.PressurePartData
import com.example.blesdk.bean.sync.PressureSyncBean
import com.example.blesdk.bean.sync.SportDataPushBean
import com.example.blesdk.bean.sync.SportResultBean
import com.example.blesdk.bean.sync.StepItemBean
import com.example.blesdk.bean.sync.StepSyncBean
import com.example.blesdk.bean.sync.TempPartData
import com.example.blesdk.blering.BaseDataCallback
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.utils.BleActivityMode
import com.example.blesdk.utils.ByteConvertUtil
import com.example.blesdk.utils.ParserUtils
import com.example.blesdk.utils.WorkoutControlType

import java.text.Format
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.Locale
import java.util.StringJoiner
import java.util.TimeZone

/**
 * Parses BLE device responses and dispatches them to the registered callbacks.
 */
class CallbackRegistry {
    /**
     * Registry of callbacks, each listing the command ids it waits for. findCallbacks walks it
     * front to back, so callbacks are notified in list order. Inside this class only
     * removeCallbacks takes entries out; handleFrame and notifyFailure leave every notified
     * callback in place.
     */
    @JvmField
    val callbacks = LinkedList<BleCallback<*>>()

    companion object {
        // Process-wide registry, created on the first getInstance call. The field is public and
        // writable. Assigning null makes the next getInstance build a new, empty registry, and
        // every callback held by the old one is lost to later lookups.
        @JvmField
        var instance: CallbackRegistry? = null

        // Double-checked creation. The unlocked null check skips the lock once the registry
        // exists. The second check, made under the class lock, stops a thread that was waiting on
        // the lock from replacing a registry that another thread has just created.
        @JvmStatic
        fun getInstance(): CallbackRegistry {
            if (instance == null) {
                synchronized(CallbackRegistry::class.java) {
                    if (instance == null) instance = CallbackRegistry()
                }
            }
            return instance!!
        }


        /**
         * 运动数据推送
         */
        @JvmStatic
        fun parseSportPushData(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Sport push frame. A payload of 3 bytes or fewer is only logged, and no callback is
            // called. Otherwise activity time, steps, distance and calorie each come from a 4-byte
            // span passed to bytes2Int (3..6, 7..10, 11..14, 15..18). The heart rate comes from
            // the single byte 19. The payload therefore needs at least 20 bytes; a shorter one
            // throws at value[19], and handleFrame reports onFail(cmdId, 4).
            if (value.size <= 3) {
                LogUtil.log(
                    LogUtil.INFO, "BleResultHelper",
                    "analysisJLSportPushData设置指令收到应答 --> CMD = ", value[0], ", Key = ", value[1], ", Key flag = ", value[2]
                )
                return
            }
            Log.e("RWSDK", "analysisJLSportPushData")
            val bean = SportDataPushBean()
            bean.settActivityTime(ByteConvertUtil.bytes2Int(value, 3, 6))
            bean.settActivitySteps(ByteConvertUtil.bytes2Int(value, 7, 10))
            bean.settActivityDistance(ByteConvertUtil.bytes2Int(value, 11, 14))
            bean.settActivityCalorie(ByteConvertUtil.bytes2Int(value, 15, 18))
            bean.settActivityHr(
                ByteConvertUtil.Byte2Int(
                    value[19]
                )
            )
            // The same bean instance goes to every callback, so a callback that changes it alters
            // what the later callbacks see.
            for (item in response) {
                item.dispatchResult(bean)
            }
        }


        /**
         * 历史血糖
         */
        @JvmStatic
        fun parseBloodSugar(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // History blood sugar. After the 3-byte header the payload is a run of 6-byte records:
            // a 4-byte device time at index..index+3, followed by a 2-byte reading. Each record
            // becomes a BloodSugarItemBean. The items are grouped per local calendar day, and all
            // the day beans are dispatched together as a single list. A payload with no records
            // dispatches an empty list instead of failing.
            Log.e("RWSDK", "analysisJLSyncBloodSugar " + value.size)
            val beans = ArrayList<BloodSugarSyncBean?>(1)
            val items = ArrayList<BloodSugarItemBean?>(1)
            var index = 3
            val times = ByteArray(4)
            // The loop checks only that a record starts inside the payload. When fewer than 4
            // bytes remain, arraycopy throws out of this method, handleFrame turns it into
            // onFail(cmdId, 4), and the records already read are discarded.
            while (index < value.size) {
                val bean = BloodSugarItemBean()
                System.arraycopy(value, index, times, 0, 4)
                try {
                    // Device seconds are shifted by the fixed base 946684800, then reduced by the
                    // current local zone offset in seconds. Example: raw 1000 in a zone at +8
                    // hours (offset 28,800,000 ms, which is 28,800 s) gives 1000 + 946684800 -
                    // 28800 = 946657000. The offset is taken for the present instant, not for the
                    // record's own time, so records on both sides of a daylight-saving change all
                    // get today's offset.
                    bean.setTimeMills(
                        ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                            .getOffset(
                                System.currentTimeMillis()
                            ) / 1000
                    )
                    // Seconds are turned back into milliseconds for the formatters, because
                    // DateFormat.format treats a Number as epoch milliseconds. Both formatters use
                    // the default time zone, so date and hour are local wall-clock values of the
                    // adjusted timestamp.
                    val date = bean.getTimeMills() * 1000
                    val format: Format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        // If formatting fails, the date is set to null and the record is still
                        // added. The outer catch only prints, so a record keeps whatever fields
                        // were set before the failure.
                        bean.setDate(format.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setDate(null)
                    }
                    val hourFormat =
                        SimpleDateFormat("HH", Locale.ENGLISH)
                    try {
                        bean.setHour(hourFormat.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setHour(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The two-byte reading is divided by 10 as a float, so a raw 56 is stored as 5.6.
                // The real-time branch in parseHealthData keeps the raw integer instead.
                bean.setSugar(ByteConvertUtil.bytes2Int(value, index + 4, index + 5) / 10f)
                // The stride is 6, matching the 4 time bytes plus the 2 reading bytes. A change to
                // the record layout must update this stride and the read offsets together.
                index += 2 + 2 + 2
                items.add(bean)
            }

            // Items are grouped by their date field through ParserUtils.groupByMode. Each key is
            // then parsed back as yyyy-MM-dd to give the start of that local day in seconds for
            // the day bean.
            if (items.size > 0) {
                val itemsByDate = ParserUtils.groupByMode(
                    "date", items
                )
                val dates: Set<String?> = itemsByDate.keys
                for (date in dates) {
                    val list = itemsByDate.get(date)
                    val bloodSugarSyncBean = BloodSugarSyncBean()
                    val format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        // A key that fails to parse gives the day a time of 0 instead of dropping
                        // it. A null key throws inside parse and also ends up as 0.
                        bloodSugarSyncBean.setTime(
                            (format.parse(date)?.time ?: 0L) / 1000
                        )
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date + " date translate error " + e.message
                        )
                        bloodSugarSyncBean.setTime(0)
                    }

                    // itemCount always equals the size of that day's list, so callers can rely on
                    // the two matching.
                    bloodSugarSyncBean.setItemCount(list!!.size)
                    bloodSugarSyncBean.setItems(list)
                    beans.add(bloodSugarSyncBean)
                }
            }

            // The whole list of day beans is dispatched as one result. With no records it is an
            // empty ArrayList.
            for (item in response) {
                item.dispatchResult(beans)
            }
        }

        /**
         * 历史血氧
         */
        @JvmStatic
        fun parseBloodOxy(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // History blood oxygen. It uses the same 6-byte record layout, time conversion and
            // per-day grouping as parseBloodSugar, but the reading is the single byte at index +
            // 4. The stride of 6 then skips the byte at index + 5.
            val beans = ArrayList<BloodOxySyncBean?>(1)
            val items = ArrayList<BloodOxyItemBean?>(1)
            var index = 3
            val times = ByteArray(4)
            while (index < value.size) {
                val bean = BloodOxyItemBean()
                System.arraycopy(value, index, times, 0, 4)
                try {
                    bean.setTimeMills(ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                        .getOffset(System.currentTimeMillis()) / 1000)
                    val date = bean.getTimeMills() * 1000
                    val format: Format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        bean.setDate(format.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setDate(null)
                    }

                    val hourFormat =
                        SimpleDateFormat("HH", Locale.ENGLISH)
                    try {
                        bean.setHour(hourFormat.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setHour(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Unlike the blood sugar reading, no scaling is applied; the Byte2Int result is
                // stored as is.
                bean.setBloodOxy(ByteConvertUtil.Byte2Int(value[index + 4]))
                index += 2 + 2 + 2
                items.add(bean)
            }

            if (items.size > 0) {
                val itemsByDate = ParserUtils.groupByMode(
                    "date", items
                )
                val dates: Set<String?> = itemsByDate.keys
                for (date in dates) {
                    val list = itemsByDate.get(date)
                    val bloodOxySyncBean = BloodOxySyncBean()
                    val format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        bloodOxySyncBean.setTime(
                            (format.parse(date)?.time ?: 0L) / 1000
                        )
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date + " date translate error " + e.message
                        )
                        bloodOxySyncBean.setTime(0)
                    }

                    bloodOxySyncBean.setItemCount(list!!.size)
                    bloodOxySyncBean.setItems(list)
                    beans.add(bloodOxySyncBean)
                }
            }

            for (item in response) {
                item.dispatchResult(beans)
            }
        }


        /**
         *  历史血压
         */
        @JvmStatic
        fun parseBloodPress(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // History blood pressure. Each 6-byte record holds 4 time bytes, then sp at index + 4
            // and dp at index + 5 as single bytes. Grouping per local day works exactly as in
            // parseBloodSugar. The stride is written 2 + 2 + 1 + 1 to show the two single-byte
            // readings.
            val beans = ArrayList<BloodPressSyncBean?>(1)
            val items = ArrayList<BloodPressItemBean?>(1)
            var index = 3
            val times = ByteArray(4)
            while (index < value.size) {
                val bean = BloodPressItemBean()
                System.arraycopy(value, index, times, 0, 4)
                try {
                    bean.setTimeMills(ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                        .getOffset(System.currentTimeMillis()) / 1000)
                    val date = bean.getTimeMills() * 1000
                    val format: Format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        bean.setDate(format.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setDate(null)
                    }

                    val hourFormat =
                        SimpleDateFormat("HH", Locale.ENGLISH)
                    try {
                        bean.setHour(hourFormat.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setHour(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                bean.setSp(ByteConvertUtil.Byte2Int(value[index + 4]))
                bean.setDp(ByteConvertUtil.Byte2Int(value[index + 5]))
                index += 2 + 2 + 1 + 1
                items.add(bean)
            }

            if (items.size > 0) {
                val itemsByDate = ParserUtils.groupByMode("date", items)
                val dates: Set<String?> = itemsByDate.keys
                for (date in dates) {
                    val list = itemsByDate.get(date)
                    val bloodPressSyncBean = BloodPressSyncBean()
                    val format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        bloodPressSyncBean.setTime(
                            (format.parse(date)?.time ?: 0L) / 1000
                        )
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date + " date translate error " + e.message
                        )
                        bloodPressSyncBean.setTime(0)
                    }

                    bloodPressSyncBean.setItemCount(list!!.size)
                    bloodPressSyncBean.setItems(list)
                    beans.add(bloodPressSyncBean)
                }
            }
            for (item in response) {
                item.dispatchResult(beans)
            }
        }


        /**
         * 体温
         */
        @JvmStatic
        fun parseBodyTemp(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Body temperature history. It uses the same 6-byte records and day grouping as the
            // other history parsers. The two reading bytes are combined into one integer value, as
            // shown below.
            val beans = ArrayList<BodyTempSyncBean?>(1)
            val items = ArrayList<BodyTempItemBean?>(1)
            var index = 3
            val times = ByteArray(4)
            while (index < value.size) {
                val bean = BodyTempItemBean()
                System.arraycopy(value, index, times, 0, 4)
                try {
                    bean.setTimeMills(ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                        .getOffset(System.currentTimeMillis()) / 1000)
                    val date = bean.getTimeMills() * 1000

                    val format: Format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        bean.setDate(format.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setDate(null)
                    }

                    val hourFormat =
                        SimpleDateFormat("HH", Locale.ENGLISH)
                    try {
                        bean.setHour(hourFormat.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setHour(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val degrees: Int = ByteConvertUtil.Byte2Int(value[index + 4])
                val hundredths: Int = ByteConvertUtil.Byte2Int(value[index + 5])
                // Integer division drops the last digit of the second byte. Example: 36 and 55
                // give 360 + 5 = 365. A second byte of 9 adds nothing, because 9 / 10 = 0.
                bean.setTemp(degrees * 10 + hundredths / 10)
                index += 2 + 2 + 1 + 1
                items.add(bean)
            }

            if (items.size > 0) {
                val itemsByDate = ParserUtils.groupByMode(
                    "date", items
                )
                val dates: Set<String?> = itemsByDate.keys
                for (date in dates) {
                    val list = itemsByDate.get(date)
                    val bodyTempSyncBean = BodyTempSyncBean()
                    val format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        bodyTempSyncBean.setTime(
                            (format.parse(date)?.time ?: 0L) / 1000
                        )
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date + " date translate error " + e.message
                        )
                        bodyTempSyncBean.setTime(0)
                    }

                    bodyTempSyncBean.setItemCount(list!!.size)
                    bodyTempSyncBean.setItems(list)
                    beans.add(bodyTempSyncBean)
                }
            }



            for (item in response) {
                item.dispatchResult(beans)
            }
        }



        /**
         * 心率
         */
        @JvmStatic
        fun parseHeartRate(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Heart-rate history: 6-byte records with the rate in the single byte at index + 4.
            // Like parsePressure, and unlike the oxygen and hrv parsers, it drops records whose
            // value is 0 before grouping. A day with only zero readings therefore produces no day
            // bean.
            val beans = ArrayList<HeartRateSyncBean?>(1)
            val items = ArrayList<HeartRateItemBean?>(1)
            var index = 3
            val times = ByteArray(4)
            while (index < value.size) {
                val bean = HeartRateItemBean()
                System.arraycopy(value, index, times, 0, 4)
                try {
                    bean.setTimeMills(ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                        .getOffset(System.currentTimeMillis()) / 1000)
                    val date = bean.getTimeMills() * 1000
                    val format: Format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        bean.setDate(format.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setDate(null)
                    }

                    val hourFormat =
                        SimpleDateFormat("HH", Locale.ENGLISH)
                    try {
                        bean.setHour(hourFormat.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setHour(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                bean.setHr(ByteConvertUtil.Byte2Int(value[index + 4]))
                index += 2 + 2 + 2
                // The stride is applied before the filter, so a dropped record still advances the
                // cursor past its 6 bytes.
                if (bean.getHr() > 0) {
                    items.add(bean)
                }
            }

            if (items.size > 0) {
                val itemsByDate = ParserUtils.groupByMode(
                    "date", items
                )
                val dates: Set<String?> = itemsByDate.keys
                for (date in dates) {
                    val list = itemsByDate.get(date)
                    val heartRateSyncBean = HeartRateSyncBean()
                    val format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        heartRateSyncBean.setTime((format.parse(date)?.time ?: 0L) / 1000)
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date + " date translate error " + e.message
                        )
                        heartRateSyncBean.setTime(0)
                    }

                    heartRateSyncBean.setItemCount(list!!.size)
                    heartRateSyncBean.setItems(list)
                    beans.add(heartRateSyncBean)
                }
            }

            for (item in response) {
                item.dispatchResult(beans)
            }
        }



        /**
         * hrv
         */
        @JvmStatic
        fun parseHrv(value: ByteArray, responses: ArrayList<BleCallback<Any?>>) {
            // HRV history. It uses the same 6-byte records and per-day grouping as parseBloodOxy,
            // and keeps zero values, unlike parseHeartRate.
            val beans = ArrayList<HrvSyncBean?>(1)
            val items = ArrayList<HrvItemBean?>(1)
            var index = 3
            val times = ByteArray(4)
            while (index < value.size) {
                val bean = HrvItemBean()
                System.arraycopy(value, index, times, 0, 4)
                try {
                    bean.setTimeMills(ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                        .getOffset(System.currentTimeMillis()) / 1000)
                    val date = bean.getTimeMills() * 1000

                    val format: Format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        bean.setDate(format.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setDate(null)
                    }

                    val hourFormat =
                        SimpleDateFormat("HH", Locale.ENGLISH)
                    try {
                        bean.setHour(hourFormat.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setHour(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                bean.setHrv(ByteConvertUtil.Byte2Int(value[index + 4]))
                index += 2 + 2 + 2
                items.add(bean)
            }

            if (items.size > 0) {
                val itemsByDate = ParserUtils.groupByMode(
                    "date", items
                )
                val dates: Set<String?> = itemsByDate.keys
                for (date in dates) {
                    val list = itemsByDate.get(date)
                    val hrvSyncBean = HrvSyncBean()
                    val format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        hrvSyncBean.setTime((format.parse(date)?.time ?: 0L) / 1000)
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date + " date translate error " + e.message
                        )
                        hrvSyncBean.setTime(0)
                    }

                    hrvSyncBean.setItemCount(list!!.size)
                    hrvSyncBean.setItems(list)
                    beans.add(hrvSyncBean)
                }
            }

            // Each callback is logged together with the total callback count, then receives the
            // same shared list.
            for (callback in responses) {
                LogUtil.log(
                    LogUtil.INFO,
                    "BleResultHelper",
                    "analysisJLSyncHrv " + callback.toString() + " size " + responses.size
                )
                callback.dispatchResult(beans)
            }
        }


        /**
         * 穆斯林次数
         */
        @JvmStatic
        fun parseMuslimCount(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Muslim count history. Each 8-byte record holds 4 time bytes, then a count from the
            // span index + 4..index + 7. Records are first collapsed to one per local date and
            // hour, then grouped per day. Each day bean carries its items and a total taken from
            // one of them.
            val beans = ArrayList<MuslimCountSyncBean?>(1)
            val itemsByHour = LinkedHashMap<String?, MuslimCountItemBean?>()
            var index = 3
            val times = ByteArray(4)
            while (index < value.size) {
                val bean = MuslimCountItemBean()
                System.arraycopy(value, index, times, 0, 4)
                try {
                    bean.setTimeMills(ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                        .getOffset(System.currentTimeMillis()) / 1000)
                    val date = bean.getTimeMills() * 1000
                    val format: Format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        bean.setDate(format.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setDate(null)
                    }

                    val hourFormat =
                        SimpleDateFormat("HH", Locale.ENGLISH)
                    try {
                        bean.setHour(hourFormat.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setHour(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The stride of 8 covers the 4 time bytes plus the 4 count bytes.
                bean.setCount(ByteConvertUtil.bytes2Int(value, index + 4, index + 7))
                index += 2 + 2 + 2 + 2
                // 同一日期和小时只保留最后一条
                itemsByHour.put(bean.getDate() + bean.getHour(), bean)
            }

            // A LinkedHashMap keeps a key's original position when that key is written again. A
            // later record for the same date and hour therefore replaces the value but stays at
            // the earlier record's place in the iteration order.
            val list = ArrayList(itemsByHour.values)
            if (!list.isEmpty()) {
                val itemsByDate = ParserUtils.groupByMode(
                    "date", list
                )
                val dates: Set<String?> = itemsByDate.keys
                for (date in dates) {
                    val dayItems = itemsByDate.get(date)
                    // totalCount comes from the final element of the day's list. Whichever record
                    // groupByMode places last supplies the total, and a day with a single record
                    // uses that record's count.
                    val lastIndex = dayItems!!.size - 1
                    val item = dayItems.get(lastIndex)
                    val muslimSyncBean = MuslimCountSyncBean()
                    val format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        muslimSyncBean.setTime(
                            (format.parse(date)?.time ?: 0L) / 1000
                        )
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date + " date translate error " + e.message
                        )
                        muslimSyncBean.setTime(0)
                    }

                    muslimSyncBean.setItemCount(dayItems.size)
                    muslimSyncBean.setItems(dayItems)
                    muslimSyncBean.setTotalCount(item!!.getCount())
                    beans.add(muslimSyncBean)
                }
            }

            for (item in response) {
                item.dispatchResult(beans)
            }
        }


        /**
         *  压力
         */
        @JvmStatic
        fun parsePressure(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Pressure history. It uses the same 6-byte layout as heart rate, with the value at
            // index + 4, and drops zero values before grouping. The raw device time, the adjusted
            // time and the zone offset are logged for each record.
            val beans = ArrayList<PressureSyncBean?>(1)
            val items = ArrayList<PressureItemBean?>(1)
            var index = 3
            val times = ByteArray(4)
            while (index < value.size) {
                val bean = PressureItemBean()
                System.arraycopy(value, index, times, 0, 4)
                try {
                    bean.setTimeMills(
                        ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                            .getOffset(System.currentTimeMillis()) / 1000
                    )
                    Log.e(
                        "RWSDK", "analysisJLSyncPressure " + ByteConvertUtil.bytes2long(times) +
                                " getTimestamp " + bean.getTimeMills() + " getJLUTCTimeOffset " + TimeZone.getDefault()
                            .getOffset(System.currentTimeMillis()).toLong()
                    )

                    val date = bean.getTimeMills() * 1000

                    val format: Format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        bean.setDate(format.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setDate(null)
                    }
                    val hourFormat =
                        SimpleDateFormat("HH", Locale.ENGLISH)
                    try {
                        bean.setHour(hourFormat.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setHour(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                bean.setPressure(ByteConvertUtil.Byte2Int(value[index + 4]))
                index += 2 + 2 + 2
                if (bean.getPressure() > 0) {
                    items.add(bean)
                }
            }
            if (items.size > 0) {
                val itemsByDate = ParserUtils.groupByMode(
                    "date", items
                )
                val dates: Set<String?> = itemsByDate.keys
                for (date in dates) {
                    val list = itemsByDate.get(date)
                    val pressureSyncBean = PressureSyncBean()
                    val format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        pressureSyncBean.setTime(
                            (format.parse(date)?.time ?: 0L) / 1000
                        )
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date + " date translate error " + e.message
                        )
                        pressureSyncBean.setTime(0)
                    }
                    pressureSyncBean.setItemCount(list!!.size)
                    pressureSyncBean.setItems(list)
                    beans.add(pressureSyncBean)
                }
            }
            for (item in response) {
                item.dispatchResult(beans)
            }
        }

        /**
         *  历史睡眠
         */
        @JvmStatic
        fun parseSleep(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Sleep history: 7-byte records. Each holds 4 time bytes, then the sleep model byte at
            // index + 4 and a temporary flag at index + 5; the stride also covers one more byte
            // that is not read. No date grouping is done. One JLSleepSyncBean per record is
            // dispatched in a flat list, in payload order.
            val beans = ArrayList<JLSleepSyncBean?>(1)
            var index = 3
            val times = ByteArray(4)
            while (index < value.size) {
                val bean = JLSleepSyncBean()
                System.arraycopy(value, index, times, 0, 4)
                try {
                    bean.setTime(
                        ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                            .getOffset(System.currentTimeMillis()) / 1000
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // setSleepModel receives the raw byte directly, while the temporary flag goes
                // through Byte2Int.
                bean.setSleepModel(value[index + 4])
                val isTempVal: Int = ByteConvertUtil.Byte2Int(
                    value[index + 5]
                )
                bean.setIsTemporary(isTempVal)
                index += 2 + 2 + 2 + 1
                beans.add(bean)
            }
            for (item in response) {
                item.dispatchResult(beans)
            }
        }


        /**
         * 历史计步
         */
        @JvmStatic
        fun parseHistoryStep(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // History steps: 16-byte records, read only while a full record fits. Each holds 4
            // time bytes, steps from index + 5..index + 7, calories from index + 8..index + 11 and
            // distance from index + 12..index + 15; byte index + 4 is not read. Example: a 40-byte
            // payload holds two records (3 + 32 = 35 bytes) and leaves a 5-byte tail that is only
            // logged.
            val beans = ArrayList<JLStepSyncBean?>()
            var index = 3
            val times = ByteArray(4)
            while (index + 16 <= value.size) {
                val bean = JLStepSyncBean()
                System.arraycopy(value, index, times, 0, 4)
                try {
                    bean.setTime(
                        ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                            .getOffset(System.currentTimeMillis()) / 1000
                    )
                    val date = bean.getTime() * 1000

                    val format: Format =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    try {
                        bean.setDate(format.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setDate(null)
                    }
                    val hourFormat =
                        SimpleDateFormat("HH", Locale.ENGLISH)
                    try {
                        bean.setHour(hourFormat.format(date))
                    } catch (e: Exception) {
                        LogUtil.log(
                            LogUtil.ERROR, date.toString() + " date translate error " + e.message
                        )
                        bean.setHour(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                bean.setSteps(ByteConvertUtil.bytes2Int(value, index + 5, index + 7))
                // Both divisions truncate. A raw calorie field of 1234 becomes 123, and a raw
                // distance of 25000 becomes 2.
                bean.setCalorie(ByteConvertUtil.bytes2Int(value, index + 8, index + 11) / 10)
                bean.setDistance(ByteConvertUtil.bytes2Int(value, index + 12, index + 15) / 10000)
                Log.e("RWSDK", "HistoryStep date=" + bean.getDate() + " hour=" + bean.getHour() +
                        " steps=" + bean.getSteps())
                index += 2 + 2 + 2 + 2 + 4 + 4
                beans.add(bean)
            }
            if (index < value.size) {
                Log.e("RWSDK", "HistoryStep ignore tail len=" + (value.size - index))
            }
            // Records are dispatched without grouping, in payload order, as JLStepSyncBean items.
            for (item in response) {
                item.dispatchResult(beans)
            }
        }

        // Function-list reply. Bytes 3 to 19 are separate flags, each read at bit 0. Bytes 20..23
        // and 39..42 are two 32-bit masks, decoded by the little-endian helper. Bytes 32 to 38
        // pack several flags into bits, and byte 43 is the activity interval. The method reads up
        // to byte 94 with no length check, so a payload under 95 bytes throws before menuBean is
        // replaced. The previous menu then stays in place, and handleFrame sends onFail(cmdId, 4).
        @JvmStatic
        fun parseDeviceSupportV2(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            Log.e("RWSDK", "analysisDeviceSupportV2 " + value.size)
            val bean = SupportMenuBean()
            val contactSwitch: Boolean = ByteConvertUtil.getBool(value[3], 0)
            val msgPush: Boolean = ByteConvertUtil.getBool(value[4], 0)
            val dial: Boolean = ByteConvertUtil.getBool(value[5], 0)
            val dnd: Boolean = ByteConvertUtil.getBool(value[6], 0)
            val ledLight: Boolean = ByteConvertUtil.getBool(value[7], 0)
            val wearDir: Boolean = ByteConvertUtil.getBool(value[8], 0)
            val videoHid: Boolean = ByteConvertUtil.getBool(value[9], 0)
            val healthMon: Boolean = ByteConvertUtil.getBool(value[10], 0)
            val btName: Boolean = ByteConvertUtil.getBool(value[11], 0)
            val findBle: Boolean = ByteConvertUtil.getBool(value[12], 0)
            val restore: Boolean = ByteConvertUtil.getBool(value[13], 0)
            val powerOff: Boolean = ByteConvertUtil.getBool(value[14], 0)
            val bookHid: Boolean = ByteConvertUtil.getBool(value[15], 0)
            val musicHid: Boolean = ByteConvertUtil.getBool(value[16], 0)
            val andBookHid: Boolean = ByteConvertUtil.getBool(value[17], 0)
            val childAppSwitch: Boolean = ByteConvertUtil.getBool(value[18], 0)
            val pushMsgEnableSwitch: Boolean = ByteConvertUtil.getBool(value[19], 0)

            val pushMsg = ByteArray(4)
            System.arraycopy(value, 20, pushMsg, 0, 4)
            var pushAppValue: Long = 0L
            try {
                // A decoding failure is rethrown unchecked. It is still an Exception, so
                // handleFrame's catch handles it like any other parse failure.
                pushAppValue = ByteConvertUtil.bytes2longLittleEndian(pushMsg)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
            ByteConvertUtil.getBool(value[24], 0)
            val alarmSwitch: Boolean = ByteConvertUtil.getBool(value[25], 0)
            val brightScreenSleepSwitch: Boolean = ByteConvertUtil.getBool(value[26], 0)
            ByteConvertUtil.getBool(value[27], 0)
            ByteConvertUtil.getBool(value[28], 0)
            val sportSwitch: Boolean = ByteConvertUtil.getBool(value[29], 0)
            ByteConvertUtil.getBool(value[30], 0)
            val rememberSwitch = ByteConvertUtil.getBool(value[31], 0)
            // Bytes 32 to 35 carry several capabilities each: bits 0 and 1 of byte 32, bits 0 and
            // 1 of byte 33, bits 0 to 3 of byte 34 and bits 0 to 4 of byte 35. In byte 35, bit 0
            // is ACC and bit 1 is PPG.
            val hrReminder = ByteConvertUtil.getBool(value[32], 0)
            val boReminder = ByteConvertUtil.getBool(value[32], 1)
            val raiseBrightScreen = ByteConvertUtil.getBool(value[33], 0)
            val fallDetect = ByteConvertUtil.getBool(value[33], 1)

            val motor = ByteConvertUtil.getBool(value[34], 0)
            val vibrationDuration = ByteConvertUtil.getBool(value[34], 1)
            val vibrationInterval = ByteConvertUtil.getBool(value[34], 2)
            val countReminder = ByteConvertUtil.getBool(value[34], 3)
            val sensorEnablePPG = ByteConvertUtil.getBool(value[35], 1)
            val sensorEnableACC = ByteConvertUtil.getBool(value[35], 0)
            val sensorEnablePPGRED = ByteConvertUtil.getBool(value[35], 2)
            val sensorEnableIR = ByteConvertUtil.getBool(value[35], 3)
            val sensorEnableSleep = ByteConvertUtil.getBool(value[35], 4)
            val timeDisplayMode = ByteConvertUtil.getBool(value[36], 0)
            val supportPPGMonitoring = ByteConvertUtil.getBool(value[37], 0)
            val supportTemperatureMonitoring = ByteConvertUtil.getBool(value[37], 1)
            val supportRecording = ByteConvertUtil.getBool(value[38], 0)
            val pushMsg2 = ByteArray(4)
            System.arraycopy(value, 39, pushMsg2, 0, 4)
            var pushAppValue2: Long = 0L
            try {
                pushAppValue2 = ByteConvertUtil.bytes2longLittleEndian(pushMsg2)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
            // Activity record interval in minutes; 0 falls back to 60.
            val rawInterval: Int = ByteConvertUtil.Byte2Int(value[43])
            val activityRecordInterval = if (rawInterval > 0) {
                rawInterval
            } else {
                60
            }
            bean.setAlarm(alarmSwitch)
            bean.setMsgNotification(msgPush)
            bean.setAddressBook(contactSwitch)
            bean.setTakePhoto(dial)
            bean.setDND(dnd)
            bean.setLEDLight(ledLight)
            bean.setWearDir(wearDir)
            bean.setVideoHid(videoHid)
            bean.setHealthMontior(healthMon)
            bean.setSetBTName(btName)
            bean.setFindDevice(findBle)
            bean.setRecovery(restore)
            bean.setPowerOff(powerOff)
            bean.setVideoHidBook(bookHid)
            bean.setVideoHidMusic(musicHid)
            bean.setVideoHidAndroidBook(andBookHid)
            bean.setChildAppSwitch(childAppSwitch)
            bean.setPushMsgEnableSwitch(pushMsgEnableSwitch)
            bean.setPushMsgSwitchValue(pushAppValue)
            bean.setPushMsgSwitchValue2(pushAppValue2)
            bean.setNewSport(sportSwitch)
            // The bright-screen-time capability is always reported as false here, whatever the
            // payload holds.
            bean.setBrightScreenTime(false)
            bean.setBrightScreenSleepTime(brightScreenSleepSwitch)
            bean.setRememberSwitch(rememberSwitch) //记忆模式
            bean.setSupportHrReminder(hrReminder) // 心率提醒开关
            bean.setSupportBoReminder(boReminder) // 血氧报警开关
            bean.setRaiseBrightScreen(raiseBrightScreen) // 抬腕亮屏
            bean.setSupportFallDetect(fallDetect) // 跌倒检测
            bean.setSupportRecording(supportRecording)
            bean.setSupportMotoVibrationLevel(motor) // 震动强度调节
            bean.setSupportAlarmVibrationDuration(vibrationDuration) // 闹钟震动时长设置
            bean.setSupportVibrationInterval(vibrationInterval) // 震动间隔功能
            bean.setSupportCountReminder(countReminder) // 计数提醒
            bean.setSupportMuslimTimeDisplayMode(timeDisplayMode) // 穆斯林时间显示模式设置
            bean.setSupportPPGMonitoring(supportPPGMonitoring) // PPG监测设置
            bean.setSupportTemperatureMonitoring(supportTemperatureMonitoring) // 温度监测设置
            bean.setSupportSensorRawPPG(sensorEnablePPG)
            bean.setSupportSensorRawACC(sensorEnableACC)
            bean.setSupportSensorRawPPGRed(sensorEnablePPGRED)
            bean.setSupportSensorRawIR(sensorEnableIR)
            bean.setSupportSensorRawSleep(sensorEnableSleep)
            bean.setActivityDataInterval(activityRecordInterval)
            LogUtil.log(
                LogUtil.INFO,
                "BleResultHelper",
                "pushMsgSwitchValue2=0x" + java.lang.Long.toHexString(pushAppValue2) + " activityDataInterval=" + activityRecordInterval
            )

            val hCheckAll: Boolean = ByteConvertUtil.getBool(value[83], 0)
            val stepAll: Boolean = ByteConvertUtil.getBool(value[84], 0)
            val hrAll: Boolean = ByteConvertUtil.getBool(value[85], 0)
            val spAll: Boolean = ByteConvertUtil.getBool(value[86], 0)
            val sAll: Boolean = ByteConvertUtil.getBool(value[87], 0)
            ByteConvertUtil.getBool(value[88], 0)
            val oxAll: Boolean = ByteConvertUtil.getBool(value[89], 0)
            val hrvAll: Boolean = ByteConvertUtil.getBool(value[90], 0)
            val pressureAll: Boolean = ByteConvertUtil.getBool(value[91], 0)
            val glAll: Boolean = ByteConvertUtil.getBool(value[92], 0)
            val muslimCountDataAll: Boolean = ByteConvertUtil.getBool(value[93], 0)
            val tempAll: Boolean = ByteConvertUtil.getBool(value[94], 0)
            // The per-type sync flags from bytes 84 to 94 are copied only when bit 0 of byte 83 is
            // set. Otherwise those bean fields keep their defaults.
            bean.setFunc2HealthAllSwitch(hCheckAll)
            if (hCheckAll) {
                bean.setStep(stepAll)
                bean.setHr(hrAll)
                bean.setBloodPress(spAll)
                bean.setSleep(sAll)
                bean.setBloodOxy(oxAll)
                bean.setHrv(hrvAll)
                bean.setPressure(pressureAll)
                bean.setBloodSugar(glAll)
                bean.setMuslimCountData(muslimCountDataAll)
                bean.setDataTypeTemperature(tempAll)
            }

            // The menu is stored before anyone is notified, so any later today-step reply reads
            // this interval. The ring connection callback, when one is set, hears about the menu
            // before the command's own callbacks do.
            RingBleDataManager.menuBean = bean
            val ringCallback: RingConnectBleCallback? = RingConnectBleManager.ringCallback
            if (ringCallback != null) {
                ringCallback.onRingDidFunctionMenu(
                    RingConnectBleManager.currentDevice, bean
                )
            }

            for (item in response) {
                item.dispatchResult(bean)
            }
        }


        /**
         * Today step collection response.
         */
        @JvmStatic
        fun parseTodayStep(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Today's steps. A 19-byte header holds the day's time at 3..6 and totals in the spans
            // 8..10, 11..14 and 15..18. It is followed by 16-byte records laid out as in
            // parseHistoryStep. A payload under 19 bytes dispatches an empty list instead of
            // failing.
            val result = ArrayList<StepSyncBean?>(1)
            if (value.size < 3 + 4 + 12) {
                Log.e("RWSDK", "TodayStep data too short len=" + value.size)
                for (item in response) {
                    item.dispatchResult(result)
                }
                return
            }

            val bean = StepSyncBean()
            val supportMenu = RingBleDataManager.menuBean
            // The slot width comes from the last function-list reply stored in
            // RingBleDataManager.menuBean. If no reply has been stored yet, 60 minutes is used.
            val activityInterval =
                if (supportMenu != null) supportMenu.getActivityDataInterval() else 60
            bean.setActivityDataInterval(activityInterval)
            var index = 3
            val times = ByteArray(4)
            System.arraycopy(value, index, times, 0, 4)
            try {
                bean.setTime(
                    ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                        .getOffset(System.currentTimeMillis()) / 1000
                )
                val date = bean.getTime() * 1000

                val format: Format =
                    SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                try {
                    bean.setDate(format.format(date))
                } catch (e: Exception) {
                    LogUtil.log(
                        LogUtil.ERROR, date.toString() + " date translate error " + e.message
                    )
                    bean.setDate(null)
                }
                val hourFormat: Format =
                    SimpleDateFormat("HH", Locale.ENGLISH)
                try {
                    bean.setHour(hourFormat.format(date))
                } catch (e: Exception) {
                    LogUtil.log(
                        LogUtil.ERROR, date.toString() + " date translate error " + e.message
                    )
                    bean.setHour(null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            bean.setTotalSteps(ByteConvertUtil.bytes2Int(value, 8, 10))
            // The totals use the same truncating divisors as the per-record fields: calories by 10
            // and distance by 10000.
            bean.setTotalCalorie(ByteConvertUtil.bytes2Int(value, 11, 14) / 10)
            bean.setTotalDistance(ByteConvertUtil.bytes2Int(value, 15, 18) / 10000)
            index = 19
            Log.e("RWSDK", "TodayStep total date=" + bean.getDate() + " steps=" + bean.getTotalSteps() +
                    " cal=" + bean.getTotalCalorie() + " dist=" + bean.getTotalDistance())

            val items = ArrayList<StepItemBean>(1)
            // One Calendar in the default zone is reused for every record to find its local hour
            // and minute.
            val calendar = Calendar.getInstance()
            val intervalMin = bean.getActivityDataInterval()
            while (index + 16 <= value.size) {
                val item = StepItemBean()
                System.arraycopy(value, index, times, 0, 4)
                try {
                    val timestamp = ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                        .getOffset(System.currentTimeMillis()) / 1000
                    val timestampMs = timestamp * 1000
                    calendar.setTimeInMillis(timestampMs)
                    val hourV = calendar.get(Calendar.HOUR_OF_DAY)
                    val minuteV = calendar.get(Calendar.MINUTE)
                    // slotIndex is the minute of the day divided by the interval, truncated.
                    // Example: 14:35 is minute 875, which is slot 14 at a 60-minute interval and
                    // slot 58 at 15 minutes. If this try fails, the item keeps its default
                    // timestamp and index but still gets its step fields.
                    val slotIndex = (hourV * 60 + minuteV) / intervalMin
                    item.setTimestamp(timestamp)
                    item.setIndex(slotIndex)
                    Log.e("RWSDK", "TodayStep item index=" + slotIndex +
                            " timestamp=" + timestamp)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                item.setSteps(ByteConvertUtil.bytes2Int(value, index + 5, index + 7))
                item.setCalorie(ByteConvertUtil.bytes2Int(value, index + 8, index + 11) / 10)
                item.setDistance(ByteConvertUtil.bytes2Int(value, index + 12, index + 15) / 10000)
                index += 16
                items.add(item)
            }
            if (index < value.size) {
                Log.e("RWSDK", "TodayStep ignore tail len=" + (value.size - index))
            }
            // Items are sorted by timestamp in ascending order, so the dispatched order does not
            // depend on the order in the payload.
            Collections.sort(items) { o1, o2 ->
                o1.getTimestamp().compareTo(o2.getTimestamp())
            }
            bean.setItemCount(items.size)
            bean.setItems(items)
            // The day bean is dispatched only when at least one record was read. A header-only
            // payload sends an empty list, just like a short one.
            if (items.size > 0) {
                result.add(bean)
            }
            for (item in response) {
                item.dispatchResult(result)
            }
        }
        /**
         * 固件版本
         */
        @JvmStatic
        fun parseFirmware(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Firmware reply. A payload under 4 bytes fails with onFail(516, 2001). The device
            // number is bytes 3, 4 and 5 joined with dots; for example 1, 2 and 10 give 1.2.10. A
            // payload of 4 or 5 bytes throws on the missing byte inside the try below, which only
            // logs. The bean is therefore still dispatched, without a device number and with no
            // screen fields set.
            if (value.size < 3 + 1) {
                for (item in response) {
                    item.onFail(516, 2001)
                }
                return
            }
            val bean = FirmVersionBean()
            try {
                val str = StringBuilder()
                for (i in 3 until 6) {
                    str.append(ByteConvertUtil.Byte2Int(value[i]))
                    str.append(".")
                }
                bean.setDeviceNo(str.substring(0, str.length - 1))

                // The screen defaults are type 0 and 240 by 284 unless the payload is longer than
                // 16 bytes. Only in that longer case are the UI version and the device class set
                // as well.
                var tScreenType = 0
                var tScreenWidth = 240
                var tScreenHeight = 284
                if (value.size > 16) {
                    tScreenType = ByteConvertUtil.Byte2Int(value[6])
                    // 屏幕宽高为小端 2 字节
                    tScreenWidth = (value[7].toInt() and 0xff) + ((value[8].toInt() and 0xff) shl 8)
                    // Low byte first: 0xF0 then 0x00 gives 240, and 0x1C then 0x01 gives 28 + 256
                    // = 284.
                    tScreenHeight = (value[9].toInt() and 0xff) + ((value[10].toInt() and 0xff) shl 8)

                    val deviceNameBuf = ByteArray(8)
                    // At most 8 model bytes are copied. Any buffer bytes that are not filled stay
                    // 0 and remain in the string, which is built with the platform default
                    // charset.
                    System.arraycopy(value, 11, deviceNameBuf, 0, minOf(8, value.size - 11))
                    val tDeviceModel = String(deviceNameBuf)

                    val tUIVersion: String
                    // The UI version needs bytes 20 to 22, so it is read only when the payload
                    // exceeds 22 bytes. Otherwise the fixed text 1.0.0 is used.
                    if (value.size > 22) {
                        val strUIV = StringBuilder()
                        for (i in 20 until 23) {
                            strUIV.append(ByteConvertUtil.Byte2Int(value[i]))
                            strUIV.append(".")
                        }
                        tUIVersion = strUIV.substring(0, strUIV.length - 1)
                    } else {
                        tUIVersion = "1.0.0"
                    }

                    bean.setUiVersion(tUIVersion)
                    Log.e("RWSDK", "tScreenType $tScreenType tScreenWidth $tScreenWidth tScreenHeight $tScreenHeight tDeviceModel $tDeviceModel UIVersion ${bean.getUiVersion()}")
                    bean.setDeviceClazz(tDeviceModel)
                }

                bean.setScreenType(tScreenType)
                bean.setScreenWidth(tScreenWidth)
                bean.setScreenHeight(tScreenHeight)
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.log(
                    LogUtil.INFO, "BleResultHelper",
                    "analysisFirmware " + e.message
                )
            }
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        /**
         * Sensor RAW 实时推送, payload: [3] type, [4..] 数据
         */
        @JvmStatic
        fun parseSensorRaw(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Real-time sensor push. Byte 3 selects the kind of data, and the rest of the payload
            // is decoded as a run of fixed-size samples for that kind. Decoding stops when the
            // next sample would not fit. A payload of 3 bytes or less dispatches an empty bean. A
            // type outside the handled ones dispatches a bean with only the type set.
            val bean = SensorRawDataBean()
            var offset = 3
            if (offset < value.size) {
                val type = ByteConvertUtil.Byte2Int(value[offset]) // 0=时间戳, 1=PPG, 2=ACC, 3=PPGRED, 4=IR, 5=睡眠
                bean.setType(type)
                offset++
                if (type == 0) {
                    // 4byte 时间戳
                    if (offset + 4 <= value.size) {
                        try {
                            val rawTime = ByteConvertUtil.bytesLE2Int32(
                                value, offset
                            ).toLong()
                            // Masking with 0xFFFFFFFFL reads the 32-bit field as unsigned, so a
                            // raw -1 becomes 4294967295 before the base and the zone offset are
                            // applied.
                            val timestamp =
                                (rawTime and 0xFFFFFFFFL) + 946684800L - (TimeZone.getDefault()
                                    .getOffset(System.currentTimeMillis()) / 1000L)
                            bean.setTimestamp(timestamp)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else if (type == 1) {
                    val list = ArrayList<Int>()
                    while (offset + 4 <= value.size) {
                        list.add(ByteConvertUtil.bytesLE2Int32(value, offset))
                        offset += 4
                    }
                    bean.setPpgDataList(list)
                } else if (type == 2) {
                    // ACC samples are 6 bytes each: three 16-bit axes decoded by bytesLE2Int16 in
                    // x, y, z order. A trailing 1 to 5 bytes are ignored.
                    val list = ArrayList<SensorRawDataBean.AccRawItem>()
                    while (offset + 6 <= value.size) {
                        val x = ByteConvertUtil.bytesLE2Int16(
                            value, offset
                        )
                        val y = ByteConvertUtil.bytesLE2Int16(
                            value, offset + 2
                        )
                        val z = ByteConvertUtil.bytesLE2Int16(
                            value, offset + 4
                        )
                        list.add(SensorRawDataBean.AccRawItem(x, y, z))
                        offset += 6
                    }
                    bean.setAccDataList(list)
                } else if (type == 3) {
                    val list = ArrayList<Int>()
                    while (offset + 4 <= value.size) {
                        list.add(ByteConvertUtil.bytesLE2Int32(value, offset))
                        offset += 4
                    }
                    bean.setPpgRedDataList(list)
                } else if (type == 4) {
                    val list = ArrayList<Int>()
                    while (offset + 4 <= value.size) {
                        list.add(ByteConvertUtil.bytesLE2Int32(value, offset))
                        offset += 4
                    }
                    bean.setIrDataList(list)
                } else if (type == 5) {
                    // Sleep samples are 5 bytes: an unsigned 32-bit time converted as for type 0,
                    // then a one-byte state. Each is stored as a two-element LongArray of time and
                    // state.
                    val list = ArrayList<LongArray>()
                    while (offset + 5 <= value.size) {
                        val t =
                            (ByteConvertUtil.bytesLE2Int32(value, offset).toLong() and 0xFFFFFFFFL) + 946684800L - (TimeZone.getDefault()
                                .getOffset(System.currentTimeMillis()) / 1000L)
                        val state = ByteConvertUtil.Byte2Int(value[offset + 4]).toLong()
                        list.add(longArrayOf(t, state))
                        offset += 5
                    }
                    bean.setSleepDataList(list)
                }
            }
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        /**
         * 穆斯林闹钟唤醒历史
         */
        @JvmStatic
        fun parseMuslimAlarmWakeup(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Wake-up history: 5-byte records, each 4 time bytes then one wake-up byte, turned
            // into a map with the keys time and wakeup. If the time conversion throws, that map
            // lacks the time key but is still added. A partial last record throws at arraycopy or
            // at the byte read, which handleFrame reports as onFail(cmdId, 4).
            val bean = MuslimAlarmWakeupBean()
            val records = ArrayList<HashMap<String?, Long?>?>(1)
            var index = 3
            val times = ByteArray(4)
            while (index < value.size) {
                val map = HashMap<String?, Long?>()
                System.arraycopy(value, index, times, 0, 4)
                try {
                    map.put("time",
                        ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                            .getOffset(System.currentTimeMillis()) / 1000)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                map.put("wakeup", ByteConvertUtil.Byte2Int(value[index + 4]).toLong())
                index += 2 + 2 + 1
                records.add(map)
            }
            bean.setList(records)

            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        // Sport result. A null payload, or one under 10 bytes, fails at once with onFail(1308,
        // 201). Otherwise records start at byte 3, each with a 58-byte fixed part. Optional
        // sections, each introduced by a 4-byte marker, may follow before the next record. Any
        // exception is caught here and reported as onFail(1308, 201), and no partial list is
        // dispatched.
        @JvmStatic
        fun parseSportResult(
            value: ByteArray?, response: ArrayList<BleCallback<Any?>>
        ) {
            if (value == null || value.size < 10) {
                for (cb in response) cb.onFail(1308, 201)
                return
            }
            // The base and the zone shift are computed once and added to every start and end time.
            // Example: at +8 hours the shift is 946684800 - 28800 = 946656000.
            val baseTime = 946684800L - (TimeZone.getDefault()
                .getOffset(System.currentTimeMillis()) / 1000)
            val list = ArrayList<SportResultBean?>()
            try {
                val int4 = ByteArray(4)
                val int2 = ByteArray(2)
                var i = 3
                // A record is attempted when at least 40 bytes remain, but its fixed part reads up
                // to i + 57. If fewer bytes are left, the read throws and the catch below sends
                // onFail(1308, 201).
                while (i < value.size && i + 40 <= value.size) {
                    val bean = SportResultBean()
                    System.arraycopy(value, i, int4, 0, 4)
                    bean.setStartTime(ByteConvertUtil.bytes2long(int4) + baseTime)
                    System.arraycopy(value, i + 4, int4, 0, 4)
                    bean.setEndTime(ByteConvertUtil.bytes2long(int4) + baseTime)
                    System.arraycopy(value, i + 8, int2, 0, 2)
                    bean.setExerciseTime(ByteConvertUtil.bytesToInt(int2))
                    System.arraycopy(value, i + 10, int2, 0, 2)
                    bean.setHeight(ByteConvertUtil.bytesToInt(int2))
                    System.arraycopy(value, i + 12, int2, 0, 2)
                    bean.setBarometricPressure(ByteConvertUtil.bytesToInt(int2))
                    bean.setCadence(ByteConvertUtil.Byte2Int(value[i + 14]))
                    bean.setWorkModel(ByteConvertUtil.Byte2Int(value[i + 15]))
                    System.arraycopy(value, i + 16, int4, 0, 4)
                    bean.setStep(ByteConvertUtil.bytes2long(int4))
                    System.arraycopy(value, i + 20, int4, 0, 4)
                    bean.setDistance(ByteConvertUtil.bytes2long(int4))
                    System.arraycopy(value, i + 24, int4, 0, 4)
                    bean.setCalorie(ByteConvertUtil.bytes2long(int4))
                    System.arraycopy(value, i + 28, int4, 0, 4)
                    bean.setSpeed(ByteConvertUtil.bytesToUnsignedInt(int4))
                    System.arraycopy(value, i + 32, int4, 0, 4)
                    bean.setPace(ByteConvertUtil.bytesToUnsignedInt(int4))
                    bean.setAverageHr(ByteConvertUtil.Byte2Int(value[i + 36]))
                    bean.setMaxHr(ByteConvertUtil.Byte2Int(value[i + 37]))
                    bean.setMinHr(ByteConvertUtil.Byte2Int(value[i + 38]))
                    bean.setViewType(ByteConvertUtil.Byte2Int(value[i + 39]))
                    System.arraycopy(value, i + 40, int2, 0, 2)
                    bean.setMaxCadence(ByteConvertUtil.bytesToInt(int2))
                    System.arraycopy(value, i + 42, int2, 0, 2)
                    bean.setMinCadence(ByteConvertUtil.bytesToInt(int2))
                    System.arraycopy(value, i + 44, int4, 0, 4)
                    bean.setMaxPace(ByteConvertUtil.bytesToUnsignedInt(int4))
                    System.arraycopy(value, i + 48, int4, 0, 4)
                    bean.setMinPace(ByteConvertUtil.bytesToUnsignedInt(int4))
                    // Bytes i + 52 to i + 55 are skipped. The 2-byte heart-rate count sits at i +
                    // 56, and the cursor then moves past the 58-byte fixed part.
                    System.arraycopy(value, i + 56, int2, 0, 2)
                    val hrCount = ByteConvertUtil.bytesToInt(int2)
                    bean.setHrCount(hrCount)
                    i += 58
                    // In the marker loop, -1 and -18 are the values bytesToUnsignedInt returns for
                    // the two known markers. Any other value ends the loop with i still pointing
                    // at it, and the outer loop then parses a new record from that position.
                    while (i + 4 <= value.size) {
                        System.arraycopy(value, i, int4, 0, 4)
                        val marker = ByteConvertUtil.bytesToUnsignedInt(int4)
                        Log.e("RWSDK", String.format("marker %X", marker))
                        var next = i + 4
                        // 0xFFFFFFFF: 心率列表, 0xFFFFFFEE: 每公里配速列表
                        if (marker == -1) {
                            // The heart-rate list stores one byte per sample, hrCount bytes in
                            // all, joined with commas; for example 70, 72 and 75 become 70,72,75.
                            // If hrCount is 0, or the bytes do not all fit, only the marker is
                            // consumed.
                            if (hrCount > 0 && next + hrCount <= value.size) {
                                val builder = StringBuilder(hrCount * 3)
                                for (j in 0 until hrCount) {
                                    builder.append(ByteConvertUtil.Byte2Int(value[next++]))
                                        .append(',')
                                }
                                builder.deleteCharAt(builder.length - 1)
                                bean.setNewSportHrs(builder.toString())
                                Log.e("RWSDK", "setNewSportHrs $builder")
                            }
                        } else if (marker == -18) {
                            val paceBuilder = StringBuilder()
                            // The pace list takes every remaining 2-byte pair up to the end of the
                            // payload, so after it both the marker loop and the outer loop end. An
                            // odd last byte is left unread.
                            while (next + 2 <= value.size) {
                                val pace = ByteConvertUtil.bytesLE2Int16(value, next).toInt() and 0xFFFF
                                next += 2
                                if (paceBuilder.length > 0) {
                                    paceBuilder.append(',')
                                }
                                paceBuilder.append(pace)
                            }
                            if (paceBuilder.length > 0) {
                                bean.setPacePerKmList(paceBuilder.toString())
                                Log.e("RWSDK", "setPacePerKmList $paceBuilder")
                            }
                        } else {
                            break
                        }
                        i = next
                    }
                    list.add(bean)
                }
                for (cb in response) cb.dispatchResult(list)
            } catch (e: Exception) {
                e.printStackTrace()
                for (cb in response) cb.onFail(1308, 201)
            }
        }

        // Real-time health push. cmdId picks the record layout, and the samples go into one
        // HealthDataSyncBean tagged by a numeric data type that each branch sets. A cmdId that
        // matches no branch dispatches a bean with nothing set. As in the history parsers, a
        // partial last record throws out to handleFrame.
        @JvmStatic
        fun parseHealthData(
            cmdId: Int, response: ArrayList<BleCallback<Any?>>, value: ByteArray
        ) {
            Log.e("RWSDK", "analysisJLHealthData " + (cmdId and 0xff))
            val bean = HealthDataSyncBean()
            var index = 3
            when (cmdId) {
                BleKey.BLE_KEY_REAL_TIME_HEART_RATE.code -> {
                    bean.setDataType(1)
                    val hrPartDataList = ArrayList<HrPartData?>(1)
                    val listHr = ArrayList<HeartRateItemBean?>(1)
                    while (index < value.size) {
                        val item = HeartRateItemBean()
                        val partData = HrPartData()
                        val times = ByteArray(4)
                        System.arraycopy(value, index, times, 0, 4)
                        try {
                            val timeStamp =
                                ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                                    .getOffset(System.currentTimeMillis()) / 1000
                            item.setTimeMills(timeStamp)
                            partData.setTime(timeStamp)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        item.setHr(ByteConvertUtil.Byte2Int(value[index + 4]))
                        index += 2 + 2 + 2
                        partData.setHr(item.getHr())
                        listHr.add(item)
                        hrPartDataList.add(partData)
                    }
                    bean.setHrPartData(hrPartDataList)
                }

                BleKey.BLE_KEY_REAL_TIME_BLOOD_SUGAR.code -> {
                    bean.setDataType(9)
                    Log.e("RWSDK", "analysisBreatheData JL_BLE_KEY_APP_REAL_TIME_BLOODSUGAR_DATA_ID")
                    val tempPartDataList = ArrayList<TempPartData?>(1)
                    while (index < value.size) {
                        val item = BloodSugarItemBean()
                        val partData = TempPartData()
                        val times = ByteArray(4)
                        System.arraycopy(value, index, times, 0, 4)
                        try {
                            val timeStamp = ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                                .getOffset(System.currentTimeMillis()) / 1000
                            item.setTimeMills(timeStamp)
                            partData.setTime(timeStamp)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // The sugar reading stays the raw integer here, without the division by 10
                        // used in parseBloodSugar. It reaches listeners through
                        // TempPartData.setTemp.
                        item.setSugar(
                            ByteConvertUtil.bytes2Int(value, index + 4, index + 5).toFloat()
                        )
                        index += 2 + 2 + 2
                        partData.setTemp(item.getSugar().toInt())
                        tempPartDataList.add(partData)
                    }
                    bean.setTempPartData(tempPartDataList)
                }

                BleKey.BLE_KEY_REAL_TIME_MUSLIM_COUNT.code -> {
                    bean.setDataType(10)
                    // A single item is reused for every record, so only the last record's time,
                    // date, hour and count reach setMuslimCountPartData. An empty body sends an
                    // item with its default values.
                    val item = MuslimCountItemBean()
                    while (index < value.size) {
                        val times = ByteArray(4)
                        System.arraycopy(value, index, times, 0, 4)
                        try {
                            item.setTimeMills(
                                ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                                    .getOffset(System.currentTimeMillis()) / 1000
                            )
                            val date = item.getTimeMills() * 1000
                            val format: Format =
                                SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                            try {
                                item.setDate(format.format(date))
                            } catch (e: Exception) {
                                LogUtil.log(
                                    LogUtil.ERROR, date.toString() + " date translate error " + e.message
                                )
                                item.setDate(null)
                            }

                            val hourFormat =
                                SimpleDateFormat("HH", Locale.ENGLISH)
                            try {
                                item.setHour(hourFormat.format(date))
                            } catch (e: Exception) {
                                LogUtil.log(
                                    LogUtil.ERROR, date.toString() + " date translate error " + e.message
                                )
                                item.setHour(null)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        item.setCount(ByteConvertUtil.bytes2Int(value, index + 4, index + 7))
                        index += 2 + 2 + 2 + 2
                    }
                    bean.setMuslimCountPartData(item)
                }

                BleKey.BLE_KEY_REAL_TIME_BLOOD_OXYGEN.code -> {
                    bean.setDataType(3)
                    val boPartDataList = ArrayList<BoPartData?>(1)
                    while (index < value.size) {
                        val item = BloodOxyItemBean()
                        val partData = BoPartData()
                        val times = ByteArray(4)
                        System.arraycopy(value, index, times, 0, 4)
                        try {
                            item.setTimeMills(ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                                .getOffset(System.currentTimeMillis()) / 1000)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }


                        item.setBloodOxy(ByteConvertUtil.Byte2Int(value[index + 4]))
                        index += 2 + 2 + 2
                        partData.setTime(item.getTimeMills())
                        partData.setBo(item.getBloodOxy())
                        boPartDataList.add(partData)
                    }
                    bean.setBoPartData(boPartDataList)
                }

                BleKey.BLE_KEY_REAL_TIME_BLOOD_PRESSURE.code -> {
                    bean.setDataType(4)
                    val bpPartDataList = ArrayList<BpPartData?>(1)
                    while (index < value.size) {
                        val item = BloodPressItemBean()
                        val partData = BpPartData()
                        val times = ByteArray(4)
                        System.arraycopy(value, index, times, 0, 4)
                        try {
                            item.setTimeMills(ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                                .getOffset(System.currentTimeMillis()) / 1000)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        item.setSp(ByteConvertUtil.Byte2Int(value[index + 4]))
                        item.setDp(ByteConvertUtil.Byte2Int(value[index + 5]))
                        index += 2 + 2 + 1 + 1
                        partData.setTime(item.getTimeMills())
                        partData.setSp(item.getSp())
                        partData.setDp(item.getDp())
                        bpPartDataList.add(partData)
                    }
                    bean.setBpPartData(bpPartDataList)
                }

                BleKey.BLE_KEY_REAL_TIME_PRESSURE.code -> {
                    bean.setDataType(8)
                    val pressurePartDataList = ArrayList<PressurePartData?>(1)
                    while (index < value.size) {
                        val item = PressureItemBean()
                        val partData = PressurePartData()
                        val times = ByteArray(4)
                        System.arraycopy(value, index, times, 0, 4)
                        try {
                            item.setTimeMills(ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                                .getOffset(System.currentTimeMillis()) / 1000)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        item.setPressure(ByteConvertUtil.Byte2Int(value[index + 4]))
                        index += 2 + 2 + 2
                        partData.setTime(item.getTimeMills())
                        partData.setPressure(item.getPressure())
                        pressurePartDataList.add(partData)
                    }
                    bean.setPressurePartData(pressurePartDataList)
                }

                BleKey.BLE_KEY_REAL_TIME_TEMPERATURE.code -> {
                    bean.setDataType(11)
                    val tempPartDataList = ArrayList<TempPartData?>(1)
                    while (index < value.size) {
                        val partData = TempPartData()
                        val times = ByteArray(4)
                        System.arraycopy(value, index, times, 0, 4)
                        try {
                            partData.setTime(
                                ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                                    .getOffset(System.currentTimeMillis()) / 1000
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // This uses the same tenths formula as parseBodyTemp: 36 and 55 give 365.
                        val degrees: Int = ByteConvertUtil.Byte2Int(value[index + 4])
                        val hundredths: Int = ByteConvertUtil.Byte2Int(value[index + 5])
                        partData.setTemp(degrees * 10 + hundredths / 10)
                        index += 2 + 2 + 1 + 1
                        tempPartDataList.add(partData)
                    }
                    bean.setTempPartData(tempPartDataList)
                }

                BleKey.BLE_KEY_REAL_TIME_HRV.code -> {
                    bean.setDataType(13)
                    Log.e("RWSDK", "analysisBreatheData JL_BLE_KEY_APP_REAL_TIME_HRV_DATA_ID")
                    val hrPartDataList = ArrayList<HrPartData?>(1)
                    val listHrv = ArrayList<HrvItemBean?>(1)
                    while (index < value.size) {
                        val item = HrvItemBean()
                        val partData = HrPartData()
                        val times = ByteArray(4)
                        System.arraycopy(value, index, times, 0, 4)
                        try {
                            val timestamp = ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                                .getOffset(System.currentTimeMillis()) / 1000
                            item.setTimeMills(timestamp)
                            partData.setTime(timestamp)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // HRV values travel in HrPartData through setHr, the same part type used
                        // for heart rate; dataType 13 is what tells the two apart.
                        item.setHrv(ByteConvertUtil.Byte2Int(value[index + 4]))
                        index += 2 + 2 + 2
                        partData.setHr(item.getHrv())
                        listHrv.add(item)
                        hrPartDataList.add(partData)
                    }
                    bean.setHrPartData(hrPartDataList)
                }

                BleKey.BLE_KEY_REAL_TIME_STEP.code -> {
                    val stepJLPartDataList = ArrayList<JLStepSyncBean?>()
                    bean.setDataType(0)
                    // Step samples use the 16-byte layout of parseHistoryStep. This loop checks
                    // only that a record starts inside the payload, so a partial final record
                    // throws.
                    while (index < value.size) {
                        val item = JLStepSyncBean()
                        val times = ByteArray(4)
                        System.arraycopy(value, index, times, 0, 4)
                        try {
                            item.setTime(ByteConvertUtil.bytes2long(times) + 946684800 - TimeZone.getDefault()
                                .getOffset(System.currentTimeMillis()) / 1000)
                            val date = item.getTime() * 1000


                            val format: Format =
                                SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                            try {
                                item.setDate(format.format(date))
                            } catch (e: Exception) {
                                LogUtil.log(
                                    LogUtil.ERROR, date.toString() + " date translate error " + e.message
                                )
                                item.setDate(null)
                            }
                            val hourFormat =
                                SimpleDateFormat("HH", Locale.ENGLISH)
                            try {
                                item.setHour(hourFormat.format(date))
                            } catch (e: Exception) {
                                LogUtil.log(
                                    LogUtil.ERROR, date.toString() + " date translate error " + e.message
                                )
                                item.setHour(null)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        item.setSteps(ByteConvertUtil.bytes2Int(value, index + 5, index + 7))
                        item.setCalorie(ByteConvertUtil.bytes2Int(value, index + 8, index + 11) / 10)
                        item.setDistance(ByteConvertUtil.bytes2Int(value, index + 12, index + 15) / 10000)
                        index += 2 + 2 + 2 + 2 + 4 + 4
                        stepJLPartDataList.add(item)
                    }
                    bean.setStepJLPartData(stepJLPartDataList)
                }

            }
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        @JvmStatic
        fun parseNewSportControl(
            value: ByteArray,
            response: ArrayList<BleCallback<Any?>>
        ) {
            // Workout control reply. It needs 5 bytes, otherwise every callback gets onFail(1540,
            // 2001). Bytes 3 and 4 go through BleActivityMode.fromValue and
            // WorkoutControlType.fromValue, and those methods decide what an unknown value maps
            // to.
            if (value.size < 3 + 2) {
                for (item in response) {
                    item.onFail(1540, 2001)
                }
                return
            }
            val bean = NewSportBean()
            val sportTypeVal = ByteConvertUtil.Byte2Int(value[3])
            val statusVal = ByteConvertUtil.Byte2Int(value[4])
            bean.setSportType(BleActivityMode.fromValue(sportTypeVal))
            bean.setStatus(WorkoutControlType.fromValue(statusVal))
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        @JvmStatic
        fun parseTakePhoto(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Only a payload of exactly 4 bytes is delivered, as its last byte through Byte2Int.
            // Any other length is logged once per callback and no callback is called, so a waiting
            // caller hears nothing for that frame.
            for (item in response) {
                Log.e("RWSDK", "analysisJLTakePhoto " + ByteConvertUtil.bytesToHexString(value))
                if (value.size == 3 + 1) {
                    item.dispatchResult(
                        ByteConvertUtil.Byte2Int(value[value.size - 1])
                    )
                } else {
                    Log.e("RWSDK", "analysisJLTakePhoto 过滤5个字节回复的")
                }
            }
        }

        // Reminder settings with an all-zero 7-day repeat model. Byte 3 is the switch, bytes 4 to
        // 7 are the start and end hour and minute, and byte 8 is the reminder duration, so at
        // least 9 bytes are needed. The switch test compares the signed byte: 0x01 to 0x7F mean
        // open, and 0x80 to 0xFF read as closed.
        @JvmStatic
        fun parseDrinkReminderV2(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            val repeatModel = IntArray(7)
            val bean = DrinkReminderBean()
            bean.setOpen(value[3] > 0)
            bean.setRepeatModel(repeatModel)
            bean.setStartHour(ByteConvertUtil.Byte2Int(value[4]))
            bean.setStartMin(ByteConvertUtil.Byte2Int(value[5]))
            bean.setEndHour(ByteConvertUtil.Byte2Int(value[6]))
            bean.setEndMin(ByteConvertUtil.Byte2Int(value[7]))
            bean.setRemindDuration(ByteConvertUtil.Byte2Int(value[8]))
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        // Same layout as parseDrinkReminderV2, but the switch is open only when byte 3 is exactly
        // 1, and no repeat model is set on the bean.
        @JvmStatic
        fun parseDrinkReminder(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            val bean = DrinkReminderBean()
            bean.setOpen(value[3].toInt() == 1)
            bean.setStartHour(ByteConvertUtil.Byte2Int(value[4]))
            bean.setStartMin(ByteConvertUtil.Byte2Int(value[5]))
            bean.setEndHour(ByteConvertUtil.Byte2Int(value[6]))
            bean.setEndMin(ByteConvertUtil.Byte2Int(value[7]))
            bean.setRemindDuration(ByteConvertUtil.Byte2Int(value[8]))
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        /**
         * 触摸事件, payload: [3] keyType, [4] touchType
         */
        @JvmStatic
        fun parseTouchEvent(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // A payload under 5 bytes returns without calling any callback. Otherwise each
            // callback gets a two-element IntArray of key type and touch type.
            if (value.size < 3 + 2) return
            val keyType = ByteConvertUtil.Byte2Int(value[3])
            val touchType = ByteConvertUtil.Byte2Int(value[4])
            Log.e("RWSDK", "analysisJLTouchEvent keyType=$keyType touchType=$touchType")
            for (item in response) {
                item.dispatchResult(intArrayOf(keyType, touchType))
            }
        }

        @JvmStatic
        fun parseVibrationInterval(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // The 16-bit field at bytes 3 and 4 is masked into 0..65535, so a decoded -1 becomes
            // 65535 ms.
            val intervalMs = ByteConvertUtil.bytesLE2Int16(
                value, 3
            ).toInt() and 0xFFFF
            Log.e("RWSDK", "analysisJLVibrationInterval ${intervalMs}ms")
            for (item in response) {
                item.dispatchResult(intervalMs)
            }
        }

        @JvmStatic
        fun parseBtName(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // The length byte at 3 is stored but not used to cut the name. Every byte from 4 to
            // the end of the payload is decoded, so any bytes after the name become part of it.
            val bean = BtNameBean()
            bean.setNameLen(ByteConvertUtil.Byte2Int(value[3]))
            val name = ByteConvertUtil.bytes2StringUTF8(
                Arrays.copyOfRange(
                    value, 4, value.size
                )
            )
            bean.setBtName(name)
            Log.e("RWSDK", "analysisRingBtName $name")
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        @JvmStatic
        fun parseLedLevel(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            Log.e("RWSDK", "analysisRingLedLevel " + value.size)
            val bean = BrightScreenLedBean()
            // Byte 3 equal to 1 means open and any other value means closed; byte 4 is the LCD
            // level. The reply needs 5 bytes.
            bean.setOpen(ByteConvertUtil.Byte2Int(value[3]) == 1)
            bean.setLcdLevel(ByteConvertUtil.Byte2Int(value[4]))
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        /**
         * 亮屏时间回应; [5] 为 255 时后跟开关和起止时间, 否则 [4..] 为时长列表
         */
        @JvmStatic
        fun parseBrightScreenTime(
            tag: Int, response: ArrayList<BleCallback<Any?>>, value: ByteArray
        ) {
            // The tag is 0 for BLE_KEY_BRIGHT_SCREEN_TIME and 1 for the V2 key, and is stored as
            // the advance index. A 4-byte payload sets only the seconds from byte 3. When byte 5
            // is 255, bytes 6 to 10 give the switch and the time window, so 11 bytes are needed.
            // Otherwise every byte from 4 onward is a duration.
            val bean = BrightScreenTimeBean()
            bean.setTimeSecond(ByteConvertUtil.Byte2Int(value[3]))
            bean.setAdvanceIndex(tag)
            if (value.size > 3 + 1) {
                // With exactly 5 bytes, data is 0, so the duration list holds byte 4 alone. In the
                // list branch, bytes 5, 10 and 15 starting at index 4 give 5_10_15; byte 5 itself
                // is part of the list.
                val data: Int = if (value.size > 5) value[5].toInt() and 0xff else 0
                if (data == 255) {
                    val openValue: Int = value[6].toInt() and 0xff
                    val startHour: Int = value[7].toInt() and 0xff
                    val startMin: Int = value[8].toInt() and 0xff
                    val endHour: Int = value[9].toInt() and 0xff
                    val endMin: Int = value[10].toInt() and 0xff
                    bean.setOpen(openValue == 1)
                    bean.setStartHour(startHour)
                    bean.setStartMin(startMin)
                    bean.setEndHour(endHour)
                    bean.setEndMin(endMin)
                } else {
                    val list = ArrayList<String?>()
                    for (i in 4 until value.size) {
                        val duration: Int = value[i].toInt() and 0xff
                        list.add("" + duration)
                    }
                    val stringJoiner = StringJoiner("_")
                    for (s in list) {
                        stringJoiner.add(s)
                    }
                    bean.setDurationNums(stringJoiner.toString())
                }
            }
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        /**
         * 闹钟列表回应; [2] 为 48 时表示删除
         */
        @JvmStatic
        fun parseAlarmRemainder(
            frameType: Int, response: ArrayList<BleCallback<Any?>>, value: ByteArray
        ) {
            // Alarm list reply. In the list case each alarm takes 28 bytes: id at i, repeat bits
            // at i + 1, start hour and minute at i + 5 and i + 6, and a 21-byte tag at i + 7;
            // bytes i + 2 to i + 4 are not read. The loop checks only that i is inside the
            // payload, so a short final alarm throws out to handleFrame.
            val list = ArrayList<AlarmRemainderBean?>()
            // A DELETE flag at byte 2 marks a reply that carries only the alarm id.
            if (value[2].toInt() == KeyFlag.DELETE.code) {
                val bean = AlarmRemainderBean()
                bean.setAlarmId(ByteConvertUtil.Byte2Int(value[3]))
                bean.setDelete(true)
                list.add(bean)
            } else {
                var i = 3
                while (i < value.size) {
                    val bean = AlarmRemainderBean()
                    bean.setAlarmId(ByteConvertUtil.Byte2Int(value[i]))
                    bean.setDelete(false)
                    val repeat = IntArray(7)
                    val repeatList = ByteConvertUtil.byteToBitOfArray(value[i + 1])
                    // The repeat array is rotated. repeat[0] takes element 6 of the array from
                    // byteToBitOfArray, repeat[1] to repeat[6] take elements 0 to 5, and element 7
                    // becomes the open flag.
                    repeat[0] = repeatList[6].toInt()
                    repeat[1] = repeatList[0].toInt()
                    repeat[2] = repeatList[1].toInt()
                    repeat[3] = repeatList[2].toInt()
                    repeat[4] = repeatList[3].toInt()
                    repeat[5] = repeatList[4].toInt()
                    repeat[6] = repeatList[5].toInt()
                    val enable: Boolean = ByteConvertUtil.getBool(repeatList[7], 0)
                    bean.setOpen(enable)
                    bean.setRepeatModel(repeat)
                    val startHour = ByteConvertUtil.Byte2Int(value[i + 5])
                    val startMin = ByteConvertUtil.Byte2Int(value[i + 6])
                    bean.setStartHour(startHour)
                    bean.setStartMin(startMin)
                    val bytesTag = ByteArray(21)
                    System.arraycopy(value, i + 7, bytesTag, 0, bytesTag.size)
                    val alarmTag = ByteConvertUtil.bytes2StringUTF8(bytesTag)
                    bean.setAlarmTag(alarmTag)
                    // Only replies with frame type 1 and 0 at byte 2 are marked as edits.
                    if (frameType == 1 && value[2].toInt() == KeyFlag.UPDATE.code) {
                        bean.setEdit(true)
                    }
                    i += 3 + 1 + 1 + 2 + 21
                    list.add(bean)
                }
            }

            // Each dispatch has its own try, so a callback that throws is logged and the later
            // callbacks still receive the list.
            for (item in response) {
                try {
                    item.dispatchResult(list)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * 闹钟震动时长
         */
        @JvmStatic
        fun parseAlarmVibrationDuration(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            val level = ByteConvertUtil.Byte2Int(value[3])
            Log.e("RWSDK", "analysisJLAlarmVibrationDuration $level")
            for (item in response) {
                item.dispatchResult(level)
            }
        }

        // Bind info. Byte 3 is the bind status and is always set. When the payload is longer than
        // 8 bytes, the bytes from 8 onward are scanned as zero-separated text fields to find the
        // model and the device class. Fixed offsets past the end of the class field then give the
        // address bytes and a series of capability bytes.
        @JvmStatic
        fun parseBindInfo(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            Log.e("RWSDK", "analysisJLBindInfo")
            val bean = BindInfoBean()

            bean.setBindStatus(ByteConvertUtil.Byte2Int(value[3]))

            if (value.size > 8) {
                val tL = value.size - 8
                val bytesTemp = ByteArray(tL)
                System.arraycopy(value, 8, bytesTemp, 0, tL)
                var startIndex = 0
                var startIndex2 = 0
                var numZero = 0
                var cursor = 0
                // 以 0 分隔的字段: 第 4 个 0 后为型号, 第 5 个 0 后为类型
                while (true) {
                    // First scan: startIndex2 is set just after the 4th zero byte and startIndex
                    // just after the 5th. With fewer than five zeros, startIndex stays 0 and the
                    // model array size below goes negative. That throws out to handleFrame as
                    // onFail(cmdId, 4).
                    if (cursor >= tL) {
                        startIndex = 0
                        break
                    }
                    val current = bytesTemp[cursor]
                    val next = if (numZero == 0) bytesTemp[cursor + 1] else 0

                    if (current.toInt() == 0) {
                        numZero++
                    }

                    if (numZero == 4 && startIndex2 == 0) {
                        startIndex2 = cursor + 1
                    }
                    if (numZero == 5) {
                        startIndex = cursor + 1
                        break
                    }
                    cursor++
                }
                var endIndex: Int
                // The second scan continues from the 5th zero to the 6th, and endIndex stops on
                // that zero or at the end of the data. Example: in bytes a 0 b 0 c 0 d 0 M 1 0 p x
                // i 0, startIndex2 is 8, startIndex is 11 and endIndex is 14. The model is
                // therefore M1 (indices 8 to 9) and the class is pxi (indices 11 to 13).
                while (true) {
                    endIndex = cursor + 1
                    if (endIndex >= tL) {
                        break
                    }
                    if (bytesTemp[endIndex].toInt() == 0) {
                        numZero++
                    }
                    if (numZero == 6) {
                        break
                    }
                    cursor = endIndex
                }

                Log.e("RWSDK", "startIndex $startIndex startIndex2 $startIndex2")
                val deviceModelTemp = ByteArray(startIndex - 1 - startIndex2)
                System.arraycopy(bytesTemp, startIndex2, deviceModelTemp, 0, deviceModelTemp.size)
                val tDeviceModel = String(deviceModelTemp)

                val deviceClazzTemp = ByteArray(endIndex - startIndex)
                System.arraycopy(bytesTemp, startIndex, deviceClazzTemp, 0, deviceClazzTemp.size)
                val device = String(deviceClazzTemp)
                // The model is kept as deviceClazz only when the class text equals pxi, ignoring
                // case. For any other class, deviceClazz is left unset.
                if (device.equals("pxi", ignoreCase = true)) {
                    bean.setDeviceClazz(tDeviceModel)
                }
                Log.e("RWSDK", "deviceClazz $device tDeviceModel $tDeviceModel device $deviceClazzTemp")

                val bytesBtAddress = ByteArray(17)
                // Everything after the class sits at fixed offsets from endIndex. The 17 address
                // bytes start 5 bytes after it, and the capability bytes follow at the offsets
                // written out below. These reads throw if the data is too short.
                System.arraycopy(bytesTemp, endIndex + 5, bytesBtAddress, 0, bytesBtAddress.size)
                bean.setBtAddress(String(bytesBtAddress))
                bean.setBatteryNumDisable(bytesTemp[endIndex + 5 + 1 + 17])
                bean.setAntiLostEnable(bytesTemp[endIndex + 5 + 1 + 17 + 1])//防丢器
                bean.setNewSleepAlgoEnable(bytesTemp[endIndex + 5 + 1 + 17 + 1 + 1])//睡眠新老算法
                bean.setDateFormatEnable(bytesTemp[endIndex + 5 + 1 + 17 + 1 + 1 + 1])//日期格式
                bean.setTemperatureUnitEnable(bytesTemp[endIndex + 5 + 1 + 17 + 1 + 1 + 3])//摄氏度与华氏度支持
                bean.setDrinkWaterEnable(bytesTemp[endIndex + 5 + 1 + 17 + 1 + 1 + 4])//喝水提醒
                bean.setSpo2DetectSetEnable(bytesTemp[endIndex + 5 + 1 + 17 + 1 + 1 + 7])//血氧提醒
                bean.setWashHandsEnable(bytesTemp[endIndex + 5 + 1 + 17 + 1 + 1 + 8])//洗手功能
                bean.setWeather2Enable(bytesTemp[endIndex + 5 + 1 + 17 + 1 + 1 + 27])//天气
                bean.setIsMenstrualCycle(bytesTemp[endIndex + 5 + 1 + 17 + 1 + 1 + 34])//月经周期开关
                var flagIndex = endIndex + 5 + 1 + 17 + 1 + 1 + 36
                // The last two flags are optional and are read only if the data reaches them.
                // flagIndex advances only when the first of them was present.
                if (tL > flagIndex) {
                    bean.setIsActivityDataStaticTran2(bytesTemp[flagIndex])
                    flagIndex++
                }
                if (tL > flagIndex) {
                    bean.setIsBLESupport_Function_V2(bytesTemp[flagIndex])
                }
                // isHealthRing is set to 1 for every payload longer than 8 bytes, whatever the
                // data holds.
                bean.setIsHealthRing(1.toByte())
                Log.e("RWSDK", " IsMenstrualCycle " + bean.getIsMenstrualCycle() + " weather2Enable " + bean.getWeather2Enable() +
                        " tJLVaperPower " + bean.getIsVaperPowerData() + " tJLStress " + bean.getIsPressure() + " tJLStep " + bean.getIsStep() +
                        " tActivity_Data_Static_Tran_2 " + bean.getIsActivityDataStaticTran2() + " tMID_BLE_SUPPORT_FUNCTION_V2 " + bean.getIsBLESupport_Function_V2() +
                        " isHealthRing " + bean.getIsHealthRing())
            }
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        /**
         * 喝水提醒
         */
        @JvmStatic
        fun parseDrinkReminderSetting(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            val bean = DrinkReminderBean()
            // A payload under 4 bytes produces no callback at all. Otherwise byte 3 is read, and
            // bytes 4 to 8 when the payload has them.
            if (value.size >= 3 + 1) {
                val repeatModel = IntArray(7)
                val isOpen = value[3] > 0
                bean.setOpen(isOpen)
                bean.setRepeatModel(repeatModel)
                if (value.size > 8) {
                    bean.setStartHour(ByteConvertUtil.Byte2Int(value[4]))
                    bean.setStartMin(ByteConvertUtil.Byte2Int(value[5]))
                    bean.setEndHour(ByteConvertUtil.Byte2Int(value[6]))
                    bean.setEndMin(ByteConvertUtil.Byte2Int(value[7]))
                    bean.setRemindDuration(ByteConvertUtil.Byte2Int(value[8]))
                }

                for (item in response) {
                    item.dispatchResult(bean)
                }
            }
        }

        /**
         * 查询血氧开关
         */
        @JvmStatic
        fun parseBoReminder(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Byte 3 is the switch, compared as a signed byte so 0x80 and above mean closed, and
            // byte 4 is the reminder value. The reply needs 5 bytes.
            Log.e("RWSDK", "analysisJLBoReminder")
            val bean = BoReminderBean()

            bean.setOpen(value[3] > 0)
            bean.setRemindValue(ByteConvertUtil.Byte2Int(value[4]))
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        /**
         * 抬腕亮屏设置回应
         */
        @JvmStatic
        fun parseBrightScreen(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            val bean = BrightScreenBean()
            // The switch is the single bit at position 0 of byte 3 as read by getBool; the other
            // bits of that byte are ignored.
            bean.setOpen(ByteConvertUtil.getBool(value[3], 0))
            // Only a payload of 8 bytes or more carries the time window, and hasData records
            // which case applied.
            if (value.size > 7) {
                bean.setStartHour(ByteConvertUtil.Byte2Int(value[4]))
                bean.setStartMin(ByteConvertUtil.Byte2Int(value[5]))
                bean.setEndHour(ByteConvertUtil.Byte2Int(value[6]))
                bean.setEndMin(ByteConvertUtil.Byte2Int(value[7]))
                bean.setHasData(true)
            } else {
                bean.setHasData(false)
            }
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        // Notification switches. With at least 7 bytes, bytes 6, 5 and 4 each hold eight app
        // switches, one per bit position 0 to 7 as read by getBool, and bit 7 of byte 3 is the all
        // switch. A shorter payload dispatches a bean with its default switches.
        @JvmStatic
        fun parseSwitchStatus(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            val bean = SwitchStatusBean()
            if (value.size >= 3 + 4) {
                val type1: Byte = value[6]
                bean.setOther(ByteConvertUtil.getBool(type1, 0))
                bean.setPhoneCall(ByteConvertUtil.getBool(type1, 1))
                bean.setSms(ByteConvertUtil.getBool(type1, 2))
                bean.setEmail(ByteConvertUtil.getBool(type1, 3))
                bean.setSkype(ByteConvertUtil.getBool(type1, 4))
                bean.setFacebook(ByteConvertUtil.getBool(type1, 5))
                bean.setWhatsApp(ByteConvertUtil.getBool(type1, 6))
                bean.setLine(ByteConvertUtil.getBool(type1, 7))

                val type2: Byte = value[5]
                bean.setInstagram(ByteConvertUtil.getBool(type2, 0))
                bean.setKakaoTalk(ByteConvertUtil.getBool(type2, 1))
                bean.setGmail(ByteConvertUtil.getBool(type2, 2))
                bean.setTwitter(ByteConvertUtil.getBool(type2, 3))
                bean.setLinkedin(ByteConvertUtil.getBool(type2, 4))
                bean.setWeibo(ByteConvertUtil.getBool(type2, 5))
                bean.setQQ(ByteConvertUtil.getBool(type2, 6))
                bean.setWeChat(ByteConvertUtil.getBool(type2, 7))

                val type3: Byte = value[4]
                bean.setBand(ByteConvertUtil.getBool(type3, 0))
                bean.setTelegram(ByteConvertUtil.getBool(type3, 1))
                bean.setBetween(ByteConvertUtil.getBool(type3, 2))
                bean.setNaverCafe(ByteConvertUtil.getBool(type3, 3))
                bean.setYoutube(ByteConvertUtil.getBool(type3, 4))
                bean.setNetFlix(ByteConvertUtil.getBool(type3, 5))
                bean.setMax(ByteConvertUtil.getBool(type3, 6))
                bean.setVk(ByteConvertUtil.getBool(type3, 7))

                bean.setAll(ByteConvertUtil.getBool(value[3], 7))
            }
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        /**
         * 工厂测试返回: [3]=testMode, [4..7]=result
         */
        @JvmStatic
        fun parseFactoryTest(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // A payload under 8 bytes returns without notifying any callback. Otherwise callbacks
            // get a LongArray of the test mode from byte 3 and the 4-byte result from bytes 4 to
            // 7. A result that fails to decode is sent as 0.
            if (value.size < 3 + 5) return
            val testMode = ByteConvertUtil.Byte2Int(value[3])
            val resultBytes = ByteArray(4)
            System.arraycopy(value, 4, resultBytes, 0, 4)
            val result = try {
                ByteConvertUtil.bytes2long(resultBytes)
            } catch (e: Exception) {
                e.printStackTrace()
                0L
            }
            Log.e("RWSDK", "analysisJLFactoryTest testMode=0x" + Integer.toHexString(testMode) + " result=" + result)
            for (item in response) {
                item.dispatchResult(longArrayOf(testMode.toLong(), result))
            }
        }

        /**
         * 运动状态查询返回, 只分发给 DeviceCallbackAdapter
         */
        @JvmStatic
        fun parseNewSportQuery(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Same decoding as parseNewSportControl, reached for workout-control READ frames whose
            // callbacks were looked up under 394241. A short payload fails every callback with
            // onFail(394241, 2001). A parsed result, however, goes only to callbacks that are
            // DeviceCallbackAdapter instances; the others receive nothing.
            if (value.size < 3 + 2) {
                for (item in response) {
                    item.onFail(394241, 2001)
                }
                return
            }
            val bean = NewSportBean()
            val sportTypeVal = ByteConvertUtil.Byte2Int(value[3])
            val statusVal = ByteConvertUtil.Byte2Int(value[4])
            bean.setSportType(BleActivityMode.fromValue(sportTypeVal))
            bean.setStatus(WorkoutControlType.fromValue(statusVal))
            for (item in response) {
                if (item is DeviceCallbackAdapter<*>) {
                    item.dispatchResult(bean)
                }
            }
        }

        @JvmStatic
        fun parseHrBoActualReminder(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            Log.e("RWSDK", "analysisJLHrBoActualReminder")
            val bean = HrBoActualReminderBean()

            // Byte 3 is the reminder type and byte 4 the value; the reply needs 5 bytes.
            bean.setType(ByteConvertUtil.Byte2Int(value[3]))
            bean.setRemindValue(ByteConvertUtil.Byte2Int(value[4]))
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        @JvmStatic
        fun parseHrReminder(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            Log.e("RWSDK", "analysisJLHrReminder")
            val bean = HrReminderBean()

            // Byte 3 is the switch, compared as signed, and byte 4 is the value. Byte 5 is read
            // with toInt rather than Byte2Int, so a byte of 0xFF gives -1, the same value used
            // when the byte is missing.
            bean.setOpen(value[3] > 0)
            bean.setRemindValue(ByteConvertUtil.Byte2Int(value[4]))
            bean.setUnderValue(if (value.size > 5) value[5].toInt() else -1)
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        @JvmStatic
        fun parseBaseAnswer(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // A payload under 4 bytes fails with onFail(770, 2001). Otherwise byte 3 is passed to
            // setStatusCode as the raw byte.
            if (value.size < 3 + 1) {
                for (item in response) {
                    item.onFail(770, 2001)
                }
                return
            }
            val bean = BaseAnswerBean()
            bean.setStatusCode(value[3])
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        /**
         * 穆斯林闪灯开关次数返回
         */
        @JvmStatic
        fun parseMuslimFlashCount(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            val bean = MuslimFlashCountBean()
            // Byte 4 is an offset, not a count: the alarm flash count is read from byte
            // countOffset + 4. Example: byte 4 equal to 2 makes the count come from byte 6. An
            // offset past the end of the payload throws out to handleFrame.
            val goalFlashCount = ByteConvertUtil.Byte2Int(value[3])
            val countOffset = ByteConvertUtil.Byte2Int(value[4])
            val alarmFlashCount = ByteConvertUtil.Byte2Int(value[countOffset + 4])
            bean.setGoalFlashCount(goalFlashCount)
            bean.setAlarmFlashCount(alarmFlashCount)
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        @JvmStatic
        fun parsePower(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            val bean = PowerBean()
            // Byte 3 is the power value, so the reply needs at least 4 bytes; the voltage is
            // optional.
            val power = ByteConvertUtil.Byte2Int(value[3])
            bean.setPower(power)
            // The voltage is read from bytes 4 and 5 only when the payload is longer than 5 bytes.
            if (value.size > 5) {
                val vlt = ByteArray(2)
                vlt[0] = value[4]
                vlt[1] = value[5]
                bean.setVoltage(ByteConvertUtil.bytesToInt(vlt))
            }
            for (item in response) {
                item.dispatchResult(bean)
            }
        }

        /**
         * 历史 Sensor RAW
         * 每块: sensorType(1=PPG, 2=ACC, 3=PPGRED, 4=IR), Sequence LE 2 字节, Count LE 2 字节
         * PPG/PPGRED/IR: 每点 4 字节 LE; ACC: 每点三轴各 2 字节
         */
        @JvmStatic
        fun parseSensorHistoryRaw(value: ByteArray?, response: ArrayList<BleCallback<Any?>>) {
            // Sensor history. A null payload, or one under 5 bytes, fails with onFail(1310, 201).
            // Otherwise blocks are read while a 5-byte header fits. Any exception is caught here,
            // and the blocks completed so far are still dispatched.
            if (value == null || value.size < 5) {
                for (item in response) {
                    item.onFail(1310, 201)
                }
                return
            }

            val list = ArrayList<SensorHistoryRawBean>()
            var offset = 3
            try {
                while (offset + 5 <= value.size) {
                    val bean = SensorHistoryRawBean()
                    val sensorType = ByteConvertUtil.Byte2Int(value[offset])
                    bean.setType(sensorType)
                    offset++
                    val sequence =
                        ByteConvertUtil.bytesLE2Int16(
                            value, offset
                        ).toInt() and 0xFFFF
                    bean.setSequence(sequence)
                    offset += 2
                    val count =
                        ByteConvertUtil.bytesLE2Int16(
                            value, offset
                        ).toInt() and 0xFFFF
                    offset += 2
                    Log.e("RWSDK", "sensorType $sensorType sequence $sequence count $count")
                    // A block declares count samples, but the inner loops stop early when the
                    // payload runs out, so count can exceed the number of samples read. Example:
                    // type 2 with a count of 3 consumes 18 bytes after the header.
                    if (sensorType == 1 || sensorType == 3 || sensorType == 4) {
                        val data = ArrayList<Int>(count)
                        var i = 0
                        while (i < count) {
                            if (offset + 4 > value.size) break
                            data.add(ByteConvertUtil.bytesLE2Int32(value, offset))
                            offset += 4
                            i++
                        }
                        if (sensorType == 1) bean.setPpgDataList(data)
                        else if (sensorType == 3) bean.setPpgRedDataList(data)
                        else bean.setIrDataList(data)
                    } else if (sensorType == 2) {
                        val accList = ArrayList<SensorRawDataBean.AccRawItem>(count)
                        var i = 0
                        while (i < count) {
                            if (offset + 6 > value.size) break
                            val x =
                                ByteConvertUtil.bytesLE2Int16(
                                    value, offset
                                )
                            val y =
                                ByteConvertUtil.bytesLE2Int16(
                                    value, offset + 2
                                )
                            val z =
                                ByteConvertUtil.bytesLE2Int16(
                                    value, offset + 4
                                )
                            offset += 6
                            accList.add(SensorRawDataBean.AccRawItem(x, y, z))
                            i++
                        }
                        bean.setAccDataList(accList)
                    } else {
                        // An unknown sensor type ends the scan. That block is not added, but the
                        // earlier blocks are kept.
                        break
                    }
                    list.add(bean)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            for (item in response) {
                item.dispatchResult(list)
            }
        }

        @JvmStatic
        fun parseBloodPressSetting(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Timed blood-pressure setting, returned in a DrinkReminderBean with the layout of
            // parseDrinkReminderV2: signed switch at byte 3, start and end at bytes 4 to 7,
            // duration at byte 8 and an all-zero repeat model. The reply needs 9 bytes.
            val drinkReminderBean = DrinkReminderBean()
            val repeatModel = IntArray(7)
            Log.e("RWSDK", "analysisJLSettingBloodPressure")
            val isOpen = value[3] > 0
            drinkReminderBean.setOpen(isOpen)
            drinkReminderBean.setRepeatModel(repeatModel)
            drinkReminderBean.setStartHour(ByteConvertUtil.Byte2Int(value[4]))
            drinkReminderBean.setStartMin(ByteConvertUtil.Byte2Int(value[5]))
            drinkReminderBean.setEndHour(ByteConvertUtil.Byte2Int(value[6]))
            drinkReminderBean.setEndMin(ByteConvertUtil.Byte2Int(value[7]))
            drinkReminderBean.setRemindDuration(ByteConvertUtil.Byte2Int(value[8]))

            for (item in response) {
                item.dispatchResult(drinkReminderBean)
            }
        }

        @JvmStatic
        fun parseBloodSugarSetting(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Same bean, layout and 9-byte minimum as parseBloodPressSetting, for the timed
            // blood-sugar reply.
            val drinkReminderBean = DrinkReminderBean()
            val repeatModel = IntArray(7)
            Log.e("RWSDK", "analysisJLSettingBloodSugar")
            val isOpen = value[3] > 0
            drinkReminderBean.setOpen(isOpen)
            drinkReminderBean.setRepeatModel(repeatModel)
            drinkReminderBean.setStartHour(ByteConvertUtil.Byte2Int(value[4]))
            drinkReminderBean.setStartMin(ByteConvertUtil.Byte2Int(value[5]))
            drinkReminderBean.setEndHour(ByteConvertUtil.Byte2Int(value[6]))
            drinkReminderBean.setEndMin(ByteConvertUtil.Byte2Int(value[7]))
            drinkReminderBean.setRemindDuration(ByteConvertUtil.Byte2Int(value[8]))

            for (item in response) {
                item.dispatchResult(drinkReminderBean)
            }
        }

        @JvmStatic
        fun parseHrvSetting(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Same bean, layout and 9-byte minimum as parseBloodPressSetting, for the timed HRV
            // reply.
            val drinkReminderBean = DrinkReminderBean()
            val repeatModel = IntArray(7)
            Log.e("RWSDK", "analysisJLSettingHrv")
            val isOpen = value[3] > 0
            drinkReminderBean.setOpen(isOpen)
            drinkReminderBean.setRepeatModel(repeatModel)
            drinkReminderBean.setStartHour(ByteConvertUtil.Byte2Int(value[4]))
            drinkReminderBean.setStartMin(ByteConvertUtil.Byte2Int(value[5]))
            drinkReminderBean.setEndHour(ByteConvertUtil.Byte2Int(value[6]))
            drinkReminderBean.setEndMin(ByteConvertUtil.Byte2Int(value[7]))
            drinkReminderBean.setRemindDuration(ByteConvertUtil.Byte2Int(value[8]))

            for (item in response) {
                item.dispatchResult(drinkReminderBean)
            }
        }

        /**
         * 查询穆斯林重置模式返回
         */
        @JvmStatic
        fun parseMuslimResetMode(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Delivers byte 3 as a plain Int; the reply needs 4 bytes.
            val mode = ByteConvertUtil.Byte2Int(value[3])
            Log.e("RWSDK", "analysisJLSettingMuslimCountResetMode $mode")
            for (item in response) {
                item.dispatchResult(mode)
            }
        }

        /**
         * 查询穆斯林开关状态返回
         */
        @JvmStatic
        fun parseMuslimCountSwitch(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Delivers byte 3 as a plain Int; any nonzero value is passed through unchanged.
            val openValue = ByteConvertUtil.Byte2Int(value[3])
            Log.e("RWSDK", "analysisJLSettingMuslimCountSwitch $openValue")
            for (item in response) {
                item.dispatchResult(openValue)
            }
        }

        @JvmStatic
        fun parseStressSetting(value: ByteArray, response: ArrayList<BleCallback<Any?>>) {
            // Same bean, layout and 9-byte minimum as parseBloodPressSetting, for the timed stress
            // reply.
            val drinkReminderBean = DrinkReminderBean()
            val repeatModel = IntArray(7)
            Log.e("RWSDK", "analysisJLSettingStress")
            val isOpen = value[3] > 0
            drinkReminderBean.setOpen(isOpen)
            drinkReminderBean.setRepeatModel(repeatModel)
            drinkReminderBean.setStartHour(ByteConvertUtil.Byte2Int(value[4]))
            drinkReminderBean.setStartMin(ByteConvertUtil.Byte2Int(value[5]))
            drinkReminderBean.setEndHour(ByteConvertUtil.Byte2Int(value[6]))
            drinkReminderBean.setEndMin(ByteConvertUtil.Byte2Int(value[7]))
            drinkReminderBean.setRemindDuration(ByteConvertUtil.Byte2Int(value[8]))

            for (item in response) {
                item.dispatchResult(drinkReminderBean)
            }
        }
    }

    /**
     * Entry point for each received frame. Neither path removes the callbacks it notifies, so a
     * callback keeps receiving results for its ids until removeCallbacks drops it.
     */
    fun handleFrame(frame: ReceivedFrame) {
        // Frames take the acknowledgement path when length is 3, or when the key is
        // BLE_KEY_IDENTITY with flag CREATE. A BLE_KEY_MUSLIM_COUNT_CLEAR frame whose type is
        // not 17 never takes it. On that path the payload is never parsed and the matching
        // callbacks receive only the command id, as an Int. Every other frame falls through to the
        // per-command parsers further down.
        val bleKey: BleKey? = frame.key
        // 设置类应答只回传命令号
        if (!(bleKey == BleKey.BLE_KEY_MUSLIM_COUNT_CLEAR && frame.type != 17 ||
                    (bleKey != BleKey.BLE_KEY_IDENTITY || frame.keyFlag != KeyFlag.CREATE) && frame.length != 3)
        ) {
            LogUtil.log(
                LogUtil.INFO, "BleResultHelper",
                "设置指令收到应答 --> CMD = ", bleKey,
                " payload = ", ByteConvertUtil.bytesToHexString(frame.payload)
            )
            // cmdId is the key code, which is also the id callbacks register under. On this path
            // the callbacks receive that Int itself as their result.
            val cmdId = frame.key.code
            try {
                LogUtil.log(LogUtil.INFO, "BleResultHelper", ByteConvertUtil.bytesToHexString(frame.payload))
                val callbacks: ArrayList<BleCallback<Any?>> = findCallbacks(cmdId)
                if (callbacks.size > 0) {
                    for (callback in callbacks) {
                        callback.dispatchResult(cmdId)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.log(
                    LogUtil.INFO,
                    "BleResultHelper",
                    "设备应答解析错误：" + e.message
                )
                // The lookup is repeated in the catch because the list from the try is not in
                // scope there. Failure code 4 matches the one used for parse failures below.
                val callbacks: ArrayList<BleCallback<Any?>> = findCallbacks(cmdId)
                if (callbacks.size > 0) {
                    for (callback in callbacks) {
                        callback.onFail(cmdId, 4)
                    }
                }
            }
            return
        }

        val cmdId = frame.key.code
        // Workout-control READ replies are routed to callbacks registered under 394241, while
        // every other frame uses its own key code. The parse switch below still selects on cmdId.
        val targetCmdId = if (bleKey == BleKey.BLE_KEY_APP_WORKOUT_CONTROL &&
            frame.keyFlag == KeyFlag.READ) 394241 else cmdId
        val callbacks = findCallbacks(targetCmdId)
        val payload = frame.payload
        // Parsers index the payload directly, so a frame too short for its layout throws inside
        // this try. All looked-up callbacks then get onFail(cmdId, 4). For a workout-control
        // READ those are the 394241 callbacks, but the failure carries cmdId.
        try {
            when (cmdId) {

                BleKey.BLE_KEY_IDENTITY.code -> {
                    parseBindInfo(payload, callbacks)
                }

                BleKey.BLE_KEY_VIBRATION.code -> {
                    Log.e("RWSDK", "analysisRingVibrationLevel")
                    // Vibration reply: byte 3 is the level and byte 4 the count, both read through
                    // Byte2Int, so the reply needs 5 bytes.
                    val bean = BrightVibrationBean()
                    bean.setLevel(ByteConvertUtil.Byte2Int(payload[3]))
                    bean.setCount(ByteConvertUtil.Byte2Int(payload[4]))
                    for (item in callbacks) {
                        item.dispatchResult(bean)
                    }
                }

                BleKey.BLE_KEY_LOGIN.code -> {
                    parseBaseAnswer(payload, callbacks)
                }

                /**
                 * 固件版本
                 */
                BleKey.BLE_KEY_FIRMWARE.code -> {
                    parseFirmware(payload, callbacks)
                }

                BleKey.BLE_KEY_POWER.code -> {
                    parsePower(payload, callbacks)
                }

                /**
                 * 设备支持菜单
                 */
                BleKey.BLE_KEY_FUNCTION_LIST_V2.code -> {
                    parseDeviceSupportV2(payload, callbacks)
                }

                BleKey.BLE_KEY_TODAY_STEP.code -> {
                    parseTodayStep(payload, callbacks)
                }

                BleKey.BLE_KEY_HISTORY_STEP.code -> {
                    parseHistoryStep(payload, callbacks)
                }

                BleKey.BLE_KEY_SLEEP_DATA.code -> {
                    parseSleep(payload, callbacks)
                }

                BleKey.BLE_KEY_HEART_RATE_DATA.code -> {
                    parseHeartRate(payload, callbacks)
                }

                BleKey.BLE_KEY_BLOOD_PRESSURE_DATA.code -> {
                    parseBloodPress(payload, callbacks)
                }

                BleKey.BLE_KEY_BLOOD_OXYGEN_DATA.code -> {
                    parseBloodOxy(payload, callbacks)
                }

                BleKey.BLE_KEY_TEMPERATURE_DATA.code -> {
                    parseBodyTemp(payload, callbacks)
                }

                BleKey.BLE_KEY_HRV_DATA.code -> {
                    parseHrv(payload, callbacks)
                }

                BleKey.BLE_KEY_PRESSURE_DATA.code -> {
                    parsePressure(payload, callbacks)
                }

                BleKey.BLE_KEY_BLOOD_SUGAR_DATA.code -> {
                    parseBloodSugar(payload, callbacks)
                }

                BleKey.BLE_KEY_MUSLIM_COUNT_DATA.code -> {
                    parseMuslimCount(payload, callbacks)
                }

                BleKey.BLE_KEY_LED_LEVEL.code -> {
                    parseLedLevel(payload, callbacks)
                }

                BleKey.BLE_KEY_VIDEO_HID.code -> {
                    val bleVideoHid = VideoHidBean()
                    // Byte 4 equal to 1 turns the default switch on. Byte 3 is passed on as an Int
                    // for the HID state.
                    bleVideoHid.setDefaultOpen(ByteConvertUtil.Byte2Int(payload[4]) == 1)
                    bleVideoHid.setHidOpen(ByteConvertUtil.Byte2Int(payload[3]))
                    for (item in callbacks) {
                        item.dispatchResult(bleVideoHid)
                    }
                }

                BleKey.BLE_KEY_WEAR_HAND.code -> {
                    Log.e("RWSDK", "analysisRingWearHand")
                    // The wear-hand reply reuses FactoryInBean and fills it the same way as the
                    // BLE_KEY_FACTORY_IN branch below, with byte 3 as open.
                    val bleFactoryIn = FactoryInBean()
                    bleFactoryIn.setOpen(ByteConvertUtil.Byte2Int(payload[3]))
                    for (item in callbacks) {
                        item.dispatchResult(bleFactoryIn)
                    }
                }

                /**
                 * 查询穆斯林开关状态
                 */
                BleKey.BLE_KEY_MUSLIM_COUNT_SWITCH.code -> {
                    parseMuslimCountSwitch(payload, callbacks)
                }

                /**
                 * 查询穆斯林重置模式
                 */
                BleKey.BLE_KEY_MUSLIM_COUNT_RESET_MODE.code -> {
                    parseMuslimResetMode(payload, callbacks)
                }

                /**
                 * 闹钟震动时长
                 */
                BleKey.BLE_KEY_ALARM_VIBRATION_DURATION.code -> {
                    parseAlarmVibrationDuration(payload, callbacks)
                }

                /**
                 * 震动间隔时间
                 */
                BleKey.BLE_KEY_VIBRATION_INTERVAL.code -> {
                    parseVibrationInterval(payload, callbacks)
                }

                BleKey.BLE_KEY_TIMED_HEART_RATE.code,
                BleKey.BLE_KEY_TIMED_PPG.code -> {
                    // Both keys share parseDrinkReminder, so their switch is on only when byte 3
                    // is exactly 1.
                    parseDrinkReminder(payload, callbacks)
                }

                // 喝水提醒
                BleKey.BLE_KEY_TIMED_BLOOD_OXYGEN.code -> {
                    parseDrinkReminderSetting(payload, callbacks)
                }

                /**
                 * 查询Hrv开关
                 */
                BleKey.BLE_KEY_TIMED_HRV.code -> {
                    parseHrvSetting(payload, callbacks)
                }

                /**
                 * 查询压力开关
                 */
                BleKey.BLE_KEY_TIMED_STRESS.code -> {
                    parseStressSetting(payload, callbacks)
                }

                BleKey.BLE_KEY_TIMED_BLOOD_SUGAR.code -> {
                    parseBloodSugarSetting(payload, callbacks)
                }

                /**
                 * 查询血压开关
                 */
                BleKey.BLE_KEY_TIMED_BLOOD_PRESSURE.code -> {
                    parseBloodPressSetting(payload, callbacks)
                }

                BleKey.BLE_KEY_MUSLIM_TIME_DISPLAY_MODE.code,
                BleKey.BLE_KEY_FALL_DETECT.code,
                BleKey.BLE_KEY_COUNT_REMINDER_INTERVAL.code -> {
                    // These three keys reply with a single mode byte at index 3, delivered as an
                    // Int.
                    val mode = ByteConvertUtil.Byte2Int(payload[3])
                    for (item in callbacks) {
                        item.dispatchResult(mode)
                    }
                }

                BleKey.BLE_KEY_BRIGHT_SCREEN_TIME.code -> {
                    // The tag passed here becomes the bean's advance index: 0 for this key and 1
                    // for the V2 key below.
                    parseBrightScreenTime(0, callbacks, payload)
                }

                BleKey.BLE_KEY_BRIGHT_SCREEN_TIME_V2.code -> {
                    parseBrightScreenTime(1, callbacks, payload)
                }

                BleKey.BLE_KEY_MUSLIM_ALARM_WAKEUP.code -> {
                    parseMuslimAlarmWakeup(payload, callbacks)
                }

                BleKey.BLE_KEY_HR_REMINDER.code -> {
                    parseHrReminder(payload, callbacks)
                }

                BleKey.BLE_KEY_BO_REMINDER.code -> {
                    parseBoReminder(payload, callbacks)
                }

                BleKey.BLE_KEY_SPORT_PUSH_V2.code,
                BleKey.BLE_KEY_SPORT_PUSH.code -> {
                    parseSportPushData(payload, callbacks)
                }

                BleKey.BLE_KEY_SPORT_RESULT.code -> {
                    parseSportResult(payload, callbacks)
                }

                // Frames with these keys are accepted but nothing is dispatched, so callbacks
                // registered for them are never called from here.
                BleKey.BLE_KEY_LOG_DATA.code,
                BleKey.BLE_KEY_CONTROL_0611.code -> {
                }

                BleKey.BLE_KEY_MUSLIM_COUNT_CONTROL.code -> {
                    Log.e("RWSDK", "analysisJLMuslimCountControl")
                    val state = ByteConvertUtil.Byte2Int(payload[3])
                    for (item in callbacks) {
                        item.dispatchResult(state)
                    }
                }

                BleKey.BLE_KEY_HEALTH_DATA_CONTROL.code -> {
                    // When the payload has more than 5 bytes, the level is byte 5 plus 10, so a
                    // byte of 2 gives 12. A shorter payload sends 0.
                    var level = 0
                    if (payload.size > 5) {
                        level = ByteConvertUtil.Byte2Int(payload[5]) + 10
                    }
                    for (item in callbacks) {
                        item.dispatchResult(level)
                    }
                }

                BleKey.BLE_KEY_APP_WORKOUT_CONTROL.code -> {
                    if (frame.keyFlag == KeyFlag.READ) {
                        parseNewSportQuery(payload, callbacks)
                    } else {
                        parseNewSportControl(payload, callbacks)
                    }
                }

                BleKey.BLE_KEY_CALL_REMIND.code -> {
                    for (item in callbacks) {
                        // The last payload byte is sent plus one, so 0 arrives as 1.
                        val sleepMode = ByteConvertUtil.Byte2Int(payload[payload.size - 1])
                        item.dispatchResult(sleepMode + 1)
                    }
                }

                BleKey.BLE_KEY_TAKE_PHOTO.code -> {
                    parseTakePhoto(payload, callbacks)
                }

                BleKey.BLE_KEY_MUSIC_CONTROL.code -> {
                    Log.e("RWSDK", "JL_SET_MUSIC_ID 音乐控制相关")
                    for (item in callbacks) {
                        // Delivers the last payload byte, whatever the payload length.
                        item.dispatchResult(ByteConvertUtil.Byte2Int(payload[payload.size - 1]))
                    }
                }

                BleKey.BLE_KEY_TOUCH_EVENT.code -> {
                    parseTouchEvent(payload, callbacks)
                }

                BleKey.BLE_KEY_FACTORY_TEST.code -> {
                    parseFactoryTest(payload, callbacks)
                }

                BleKey.BLE_KEY_NOTIFICATION_SWITCH.code -> {
                    parseSwitchStatus(payload, callbacks)
                }

                BleKey.BLE_KEY_BT_NAME.code -> {
                    parseBtName(payload, callbacks)
                }

                BleKey.BLE_KEY_FACTORY_IN.code -> {
                    Log.e("RWSDK", "analysisRingFactoryIn")
                    val bleFactoryIn = FactoryInBean()
                    bleFactoryIn.setOpen(ByteConvertUtil.Byte2Int(payload[3]))
                    for (item in callbacks) {
                        item.dispatchResult(bleFactoryIn)
                    }
                }

                BleKey.BLE_KEY_RAISE_BRIGHT_SCREEN.code -> {
                    parseBrightScreen(payload, callbacks)
                }

                BleKey.BLE_KEY_ALARM.code -> {
                    parseAlarmRemainder(frame.type, callbacks, payload)
                }

                BleKey.BLE_KEY_DATE_FORMAT.code -> {
                    val mode = ByteConvertUtil.Byte2Int(payload[3])
                    for (item in callbacks) {
                        item.dispatchResult(mode)
                    }
                }

                BleKey.BLE_KEY_MUSLIM_COUNT_CLEAR.code -> {
                    for (item in callbacks) {
                        // A clear reply reaches this branch only when it skipped the
                        // acknowledgement path, and it always reports 0.
                        item.dispatchResult(0)
                    }
                }

                /**
                 * 穆斯林目标模式组合回包
                 */
                BleKey.BLE_KEY_MUSLIM_GOAL_MODE.code -> {
                    // The goal comes from the span given by indices 3 and 6 and the mode from byte
                    // 7, so the reply needs 8 bytes.
                    val goal = ByteConvertUtil.bytes2Int(payload, 3, 6)
                    val mode = ByteConvertUtil.Byte2Int(payload[7])
                    val bean = MuslimGoalModeBean()
                    bean.setMuslimGoal(goal)
                    bean.setMuslimMode(mode)
                    for (item in callbacks) {
                        item.dispatchResult(bean)
                    }
                }

                BleKey.BLE_KEY_TIMED_BODY_TEMPERATURE.code -> {
                    // The timed body-temperature setting uses parseDrinkReminderV2, so its switch
                    // is on for any positive signed byte at index 3.
                    parseDrinkReminderV2(payload, callbacks)
                }

                BleKey.BLE_KEY_REAL_TIME_HEART_RATE.code,
                BleKey.BLE_KEY_REAL_TIME_STEP.code,
                BleKey.BLE_KEY_REAL_TIME_BLOOD_OXYGEN.code,
                BleKey.BLE_KEY_REAL_TIME_PRESSURE.code,
                BleKey.BLE_KEY_REAL_TIME_HRV.code,
                BleKey.BLE_KEY_REAL_TIME_BLOOD_SUGAR.code,
                BleKey.BLE_KEY_REAL_TIME_MUSLIM_COUNT.code,
                BleKey.BLE_KEY_REAL_TIME_BLOOD_PRESSURE.code,
                BleKey.BLE_KEY_REAL_TIME_TEMPERATURE.code -> {
                    // All real-time keys share parseHealthData, which picks the record layout
                    // again from cmdId.
                    parseHealthData(cmdId, callbacks, payload)
                }

                BleKey.BLE_KEY_SENSOR_RAW_DATA.code -> {
                    parseSensorRaw(payload, callbacks)
                }

                BleKey.BLE_KEY_SENSOR_RAW_CONTROL.code -> {
                    // The state defaults to 0 when the payload has no byte at index 3.
                    var state = 0
                    if (payload.size > 3) {
                        state = ByteConvertUtil.Byte2Int(payload[3])
                    }
                    for (item in callbacks) {
                        item.dispatchResult(state)
                    }
                }

                BleKey.BLE_KEY_SENSOR_HISTORY_RAW.code -> {
                    parseSensorHistoryRaw(payload, callbacks)
                }

                BleKey.BLE_KEY_HR_BO_ACTUAL_REMINDER.code -> {
                    parseHrBoActualReminder(payload, callbacks)
                }

                BleKey.BLE_KEY_MUSLIM_COUNT_DEBUG.code -> {
                    // The debug reply always reports 0, whatever the payload holds.
                    for (item in callbacks) {
                        item.dispatchResult(0)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.log(LogUtil.INFO, "BleResultHelper", "消息体解析错误：" + e.message)
            for (item in callbacks) item.onFail(cmdId, 4)
        }
    }

    /**
     * Fails every callback registered for cmdId with code 7. When none is registered it only logs.
     * Callbacks are not removed, so a later frame for the same id still reaches them.
     */
    fun notifyFailure(cmdId: Int) {
        val callbacks = findCallbacks(cmdId)
        if (callbacks.isEmpty()) {
            LogUtil.log(LogUtil.INFO, "BleResultHelper", LogMessageBuilder.build("not found callback 22 cmdId ", cmdId))
            return
        }
        for (callback in callbacks) {
            callback.onFail(cmdId, 7)
        }
    }

    /**
     * Linear scan of the registry in list order. A callback is added once for each matching entry
     * in its commandIds, so an id listed twice makes it receive every result twice. The cast to
     * BleCallback<Any?> is unchecked, so each callback's dispatchResult receives whatever type the
     * parser produced.
     */
    fun findCallbacks(cmdId: Int): ArrayList<BleCallback<Any?>> {
        val result = ArrayList<BleCallback<Any?>>(1)
        for (callback in callbacks) {
            if (callback != null) {
                val ids = callback.commandIds
                for (id in ids) {
                    if (id == cmdId) {
                        @Suppress("UNCHECKED_CAST")
                        result.add(callback as BleCallback<Any?>)
                    }
                }
            }
        }
        return result
    }

    /**
     * Drops every callback that lists cmdId, without calling it.
     */
    fun removeCallbacks(cmdId: Int) {
        // removeIf walks the whole list, so every callback that lists cmdId is removed, including
        // ones that also wait on other ids.
        callbacks.removeIf { it.commandIds.contains(cmdId) }
    }

    /**
     * Compares the wrapped BaseDataCallback by reference rather than with equals, so a different
     * listener object is not found even when it is equal.
     */
    fun hasCallback(callback: BaseDataCallback<*>): Boolean {
        for (item in callbacks) {
            if (item != null && item.callback === callback) {
                return true
            }
        }
        return false
    }
}
