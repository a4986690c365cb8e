/*
 * Bridges the web layer to a BLE fitness ring as a Capacitor plugin: scanning, connecting, status,
 * realtime measurements, device settings, battery and firmware caching, health sync, the upload
 * outbox and the keep-alive service. Bound-device details, features, battery, firmware and
 * companion preferences share one private SharedPreferences file that the status calls read back.
 * BLE work that must not overlap is claimed from the connection manager under an owner tag, and a
 * realtime measurement also holds a static flag shared by all plugin instances. Most SDK requests
 * subscribe a callback, post a timeout, then send the command, and an AtomicBoolean lets only the
 * first outcome settle the call.
 */
package top.selretra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.bean.function.AlarmRemainderBean;
import com.example.blesdk.bean.function.DrinkReminderBean;
import com.example.blesdk.bean.function.FirmVersionBean;
import com.example.blesdk.bean.function.MsgPushBean;
import com.example.blesdk.bean.function.PowerBean;
import com.example.blesdk.bean.function.SupportMenuBean;
import com.example.blesdk.bean.sync.HealthDataSyncBean;
import com.example.blesdk.ble.bean.BleDevice;
import com.example.blesdk.callback.data.FindPhoneCallback;
import com.example.blesdk.callback.data.FirmwareCallback;
import com.example.blesdk.callback.data.HealthDataBroCallback;
import com.example.blesdk.callback.data.PowerCallback;
import com.example.blesdk.callback.status.CommonStatusCallback;
import com.example.blesdk.callback.status.HealthDataControlCallback;
import com.example.blesdk.callback.status.MsgPushSettingCallback;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Declares three permission aliases. scanDevices and permissionGranted read "nearby" only on
 * Android 12 (API 31) and later and "location" on every version. enableKeepAlive asks for
 * "notifications", which hasNotificationPermission checks only on Android 13 (API 33) and later.
 */
@CapacitorPlugin(name = "RwFitRing", permissions = {
    @Permission(
        alias = "nearby",
        strings = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE"}
    ),
    @Permission(
        alias = "location",
        strings = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}
    ),
    @Permission(
        alias = "notifications",
        strings = {"android.permission.POST_NOTIFICATIONS"}
    )
})
public class RwFitRingPlugin extends Plugin {
    // Name of the one private preferences file behind prefs(); the device, feature, battery,
    // firmware, keep-alive opt-out and companion keys all live in it.
    private static final String PREFS = "selretra_rwfit_ring";
    // Scan window in milliseconds handed to the connection manager by beginScan; the scan callback
    // runs when this window ends or the scan fails.
    private static final long SCAN_MS = 8000L;
    // A cached battery value younger than 300000 ms (5 minutes) is returned by getBattery without
    // asking the ring, and an older one makes refreshDeviceMetadataIfNeeded start a background
    // read.
    private static final long DEVICE_METADATA_STALE_MS = 5 * 60 * 1000L;
    // After a firmware read that yields no version, or fails, another attempt waits 1800000 ms (30
    // minutes), measured from firmware_checked_at.
    private static final long FIRMWARE_RETRY_MS = 30 * 60 * 1000L;
    // Owner tag for the connection manager's exclusive BLE operation. endExclusiveBleOperation
    // must be given the same tag that was used to claim it.
    private static final String REALTIME_BLE_OWNER = "realtime_measurement";
    private static final String SETTINGS_BLE_OWNER = "settings";
    // Static, so any plugin instance, including one created after a WebView reload, can cancel the
    // running measurement through cancelActiveRealtimeMeasurement. volatile because it is written
    // on the main thread and may be read from SDK callback threads.
    private static volatile RealtimeSessionControl activeRealtimeSession;
    // 跨插件实例共享的实时测量锁。
    static final AtomicBoolean REALTIME_MEASUREMENT_IN_PROGRESS = new AtomicBoolean(false);

    private final Handler main = new Handler(Looper.getMainLooper());
    // An instance alias of the static flag, so every plugin instance tests and sets the same lock.
    private final AtomicBoolean realtimeMeasurementInProgress = REALTIME_MEASUREMENT_IN_PROGRESS;
    // Held from the moment a battery read is sent until its result, failure or 8 s timeout, so
    // getBattery and refreshBatteryCache never both have a power request open.
    private final AtomicBoolean batteryReadInProgress = new AtomicBoolean(false);
    // Same guard for firmware reads, released on each outcome of refreshFirmwareCache.
    private final AtomicBoolean firmwareReadInProgress = new AtomicBoolean(false);
    private RingConnectionManager connectionManager;
    private RingHealthSyncCoordinator healthSyncCoordinator;
    private FindPhoneCallback findPhoneCallback;
    private Ringtone findPhoneRingtone;
    // Kept in a field so handleOnDestroy can remove exactly this listener from the shared
    // connection manager.
    private RingConnectionManager.StateListener monitoringPolicyListener;

    // True only when a connection manager exists and reports ready; every BLE command path checks
    // this before it claims any lock.
    private boolean safeBleConnected(String reason) {
        RingConnectionManager manager = connectionManager;
        return manager != null && manager.isReady();
    }

    @Override
    public void load() {
        // Both managers come from get(context), and the plugin stores whatever instance that
        // returns rather than building its own.
        connectionManager = RingConnectionManager.get(getContext());
        healthSyncCoordinator = RingHealthSyncCoordinator.get(getContext());
        // The ring's find-phone event arrives through onResult; the result value is not inspected,
        // and any event starts the ten-second alarm.
        findPhoneCallback = new FindPhoneCallback() {
            @Override
            public void onResult(Integer result) {
                ringPhoneForTenSeconds();
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(int tag) {
            }
        };
        // A subscription failure is written to the crash log, and load goes on, so connection
        // setup below still runs without the find-phone feature.
        try {
            DHBleSdk.INSTANCE.subscribeData(findPhoneCallback);
        } catch (RuntimeException exception) {
            SelretraCrashLogger.record(getContext(), "rwfit:plugin-load", exception);
        }
        // 每次连接成功后重新应用指环监测策略。
        monitoringPolicyListener = (state, phase, reason) -> {
            if ("connected".equals(state)) {
                RingMonitoringPolicy.applyIfNeeded(getContext(), connectionManager, "plugin_connected");
            }
        };
        // The listener is registered before ensureConnected, so a connection completed by that
        // call still triggers the policy. The policy is also applied once directly, without
        // waiting for a state change.
        connectionManager.addStateListener(monitoringPolicyListener);
        connectionManager.ensureConnected("plugin_load");
        RingMonitoringPolicy.applyIfNeeded(getContext(), connectionManager, "plugin_load");
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // 回到前台时立即补偿自动重连。
        if (connectionManager != null) {
            // Marks the app foreground first, then asks for a reconnect with its own reason tag.
            connectionManager.setAppForeground(true);
            connectionManager.ensureConnected("plugin_resume");
        }
    }

    // Runs on the main thread. The ringtone is created once and reused, and a call made while it
    // is playing does not restart it. Each call schedules its own stop 10 s later, so a second
    // trigger at 5 s leaves playback ending at 10 s, when the first stop fires.
    private void ringPhoneForTenSeconds() {
        main.post(() -> {
            try {
                if (findPhoneRingtone == null) {
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    findPhoneRingtone = RingtoneManager.getRingtone(getContext(), uri);
                }
                if (findPhoneRingtone != null && !findPhoneRingtone.isPlaying()) {
                    findPhoneRingtone.play();
                }
                main.postDelayed(() -> {
                    if (findPhoneRingtone != null && findPhoneRingtone.isPlaying()) {
                        findPhoneRingtone.stop();
                    }
                }, 10000L);
            } catch (Exception ignored) {
                // 响铃失败时忽略。
            }
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Builds a snapshot from baseStatus plus connection state, sync progress, upload outbox,
        // background credentials and the cached battery, firmware and features. A bound device
        // also triggers reconnection and a metadata refresh before the call resolves.
        JSObject result = baseStatus();
        // With no connection manager the device comes from preferences, and the state falls back
        // to "unbound" or "disconnected" depending on whether one is saved.
        BleDevice device = connectionManager == null ? savedDevice() : connectionManager.currentDevice();
        result.put("state", connectionManager == null
                ? (device == null ? "unbound" : "disconnected") : connectionManager.uiState());
        result.put("connectionPhase", connectionManager == null ? "unknown" : connectionManager.phase());
        result.put("connectionReason", connectionManager == null ? "" : connectionManager.lastReason());
        result.put("reconnecting", connectionManager != null && connectionManager.isReconnecting());
        result.put("keepAliveEnabled", RwFitRingKeepAliveService.isEnabled(getContext()));
        result.put("keepAliveRunning", RwFitRingKeepAliveService.isRunning());
        result.put("lastSyncAt", RingSyncStatusStore.lastDeviceSampleAt(getContext()));
        result.put("lastSyncCompletedAt", RingSyncStatusStore.lastCompleteAt(getContext()));
        result.put("lastVitalSampleAt", RingSyncStatusStore.lastVitalSampleAt(getContext()));
        result.put("lastUploadAt", RingSyncStatusStore.lastUploadedAt(getContext()));
        result.put("lastSyncAttemptAt", RingSyncStatusStore.lastAttemptAt(getContext()));
        result.put("lastSyncSource", RingSyncStatusStore.lastAttemptSource(getContext()));
        result.put("lastSyncStatus", RingSyncStatusStore.lastStatus(getContext()));
        result.put("lastSyncError", RingSyncStatusStore.lastError(getContext()));
        boolean syncInProgress = healthSyncCoordinator != null && healthSyncCoordinator.isSyncing();
        result.put("syncInProgress", syncInProgress);
        // Elapsed time is reported only while a sync runs, and is 0 otherwise.
        result.put("syncElapsedMs", syncInProgress ? healthSyncCoordinator.syncElapsedMs() : 0L);
        result.put("syncStale", syncInProgress && healthSyncCoordinator.isSyncStale());
        result.put("nextAutoSyncAt", RwFitRingKeepAliveService.nextAutoSyncAt(getContext()));
        result.put("lastAutoSyncAttemptAt", RingSyncStatusStore.lastAutoAttemptAt(getContext()));
        result.put("lastAutoSyncResultAt", RingSyncStatusStore.lastAutoResultAt(getContext()));
        result.put("lastAutoSyncResult", RingSyncStatusStore.lastAutoResult(getContext()));
        result.put("lastServerConfirmedAt", RingSyncStatusStore.lastSuccessfulCycleAt(getContext()));
        JSArray metrics = new JSArray();
        for (String metric : RingSyncStatusStore.lastMetrics(getContext())) metrics.put(metric);
        result.put("lastSyncMetrics", metrics);
        JSArray autoMetrics = new JSArray();
        for (String metric : RingSyncStatusStore.lastAutoMetrics(getContext())) autoMetrics.put(metric);
        result.put("lastAutoSyncMetrics", autoMetrics);
        // An empty credential subject maps to the outbox's unassigned owner for the pending count,
        // error and next-attempt values, while lastCursor receives the subject as it is.
        String uploadSubject = BackgroundCredentialStore.subject(getContext());
        HealthUploadOutbox outbox = HealthUploadOutbox.get(getContext());
        String outboxSubject = uploadSubject.isEmpty() ? HealthUploadOutbox.UNASSIGNED_OWNER : uploadSubject;
        result.put("pendingHealthUploads", outbox.pendingCount(outboxSubject));
        result.put("lastHealthUploadCursor", outbox.lastCursor(uploadSubject));
        result.put("lastHealthUploadError", outbox.lastPendingError(outboxSubject));
        result.put("nextHealthUploadAt", outbox.nextPendingAttemptAt(outboxSubject));
        BackgroundCredentialStore.Snapshot backgroundAuth = BackgroundCredentialStore.snapshot(getContext());
        result.put("backgroundAuthReady", backgroundAuth.ready);
        result.put("backgroundAuthExpiresAt", backgroundAuth.accessExpiresAt);
        result.put("firmwareVersion", prefs().getString("firmware_version", ""));
        // Battery fields are blanked when no device is bound, even if older values remain in
        // preferences: percent becomes null, low false and updatedAt 0.
        int cachedBatteryPercent = device == null ? -1 : prefs().getInt("battery_percent", -1);
        result.put("batteryPercent", cachedBatteryPercent >= 0 ? cachedBatteryPercent : null);
        result.put("batteryLow", device != null && prefs().getBoolean("battery_low", false));
        result.put("batteryUpdatedAt", device == null ? 0L : prefs().getLong("battery_updated_at", 0L));
        result.put("device", device == null ? null : deviceObject(device));
        result.put("features", savedFeatures());
        // 已绑定设备在查询状态时保持自动重连。
        if (device != null && connectionManager != null) {
            // Starts the keep-alive service unless the user opted out, then requests a reconnect
            // and, when connected and idle, one battery or firmware read; none of these block the
            // resolve below.
            ensureKeepAliveByDefault();
            connectionManager.ensureConnected("status_requested");
            // 按需刷新电量和固件缓存。
            refreshDeviceMetadataIfNeeded();
        }
        call.resolve(result);
    }

    @PluginMethod
    public void getConnectionDiagnostics(PluginCall call) {
        // The manager is fetched on demand when the field is null.
        if (connectionManager == null) connectionManager = RingConnectionManager.get(getContext());
        try {
            // The manager's diagnostics JSON is converted to a JSObject, and any exception in
            // reading or converting rejects the call.
            call.resolve(JSObject.fromJSONObject(connectionManager.diagnosticsSnapshot()));
        } catch (Exception exception) {
            call.reject("连接诊断读取失败", exception);
        }
    }

    @PluginMethod
    public void clearConnectionDiagnostics(PluginCall call) {
        if (connectionManager == null) connectionManager = RingConnectionManager.get(getContext());
        // Clears the stored diagnostics and always answers ok:true.
        connectionManager.clearDiagnostics();
        JSObject result = new JSObject();
        result.put("ok", true);
        call.resolve(result);
    }

    @PluginMethod
    public void measureRealtime(PluginCall call) {
        // Gates in order: ring ready, known type, feature allowed, realtime lock, no health sync,
        // exclusive BLE ownership. Every rejection after the lock is taken resets it, so a refused
        // call never leaves the lock set.
        if (!safeBleConnected("measure-realtime")) {
            call.reject("指环当前未连接，请先重新连接");
            return;
        }
        // With no "type" given, a heart-rate measurement is taken.
        String type = call.getString("type", "heartRate");
        int command;
        int collectionType;
        String metricType;
        String unit;
        // 按类型选择 SDK 测量指令、回传数据类型和单位。
        switch (type) {
            case "heartRate":
                command = 3;
                collectionType = 1;
                metricType = "heartRate";
                unit = "次/分";
                break;
            case "bloodOxygen":
                command = 9;
                collectionType = 3;
                metricType = "bloodOxygen";
                unit = "%";
                break;
            case "hrv":
                command = 10;
                collectionType = 13;
                metricType = "hrv";
                unit = "ms";
                break;
            case "pressure":
                command = 13;
                collectionType = 8;
                metricType = "pressure";
                unit = "分";
                break;
            default:
                call.reject("暂不支持该项实时测量");
                return;
        }
        // The key is "feature_" plus the metric name, matching the keys saveFeatures writes, for
        // example "feature_heartRate". If features were never saved the default true allows the
        // measurement.
        if (!prefs().getBoolean("feature_" + metricType, true)) {
            call.reject("当前指环不支持该项测量");
            return;
        }
        // compareAndSet makes the check and the claim one step, so two calls arriving together
        // cannot both start.
        if (!realtimeMeasurementInProgress.compareAndSet(false, true)) {
            call.reject("另一项测量正在进行，请稍候");
            return;
        }
        if (healthSyncCoordinator != null && healthSyncCoordinator.isSyncing()) {
            realtimeMeasurementInProgress.set(false);
            call.reject("健康数据正在同步，请稍候");
            return;
        }
        // The exclusive BLE claim comes last; from here on, finish is the one place that releases
        // both the flag and the BLE ownership.
        if (connectionManager == null || !connectionManager.beginExclusiveBleOperation(REALTIME_BLE_OWNER)) {
            realtimeMeasurementInProgress.set(false);
            call.reject("指环正在处理其他操作，请稍候");
            return;
        }

        // 只采纳与当前数据类型匹配的读数。
        final class MeasurementSession implements RealtimeSessionControl {
            /**
             * Lets finish act only the first time it is reached, whether from a reading, SDK
             * failure, retry failure, timeout or cancel.
             */
            final AtomicBoolean completed = new AtomicBoolean(false);
            /**
             * Latest positive reading; 0 means nothing usable yet. volatile because the SDK
             * callback writes it and the main-thread timers read it.
             */
            volatile int latestValue = 0;
            HealthDataBroCallback dataCallback;
            HealthDataControlCallback controlCallback;

            /**
             * Returns the last element of the part list for the session's data type, and 0 for a
             * null bean, another data type, or a null or empty list. For example a blood-oxygen
             * bean whose parts read 97 then 98 yields 98.
             */
            int valueFrom(HealthDataSyncBean healthData) {
                if (healthData == null || healthData.getDataType() != collectionType) return 0;
                // 数据类型 3 为血氧，8 为压力，其余按心率模型读取。
                if (collectionType == 3) {
                    return healthData.getBoPartData() == null || healthData.getBoPartData().isEmpty()
                            ? 0 : healthData.getBoPartData().get(healthData.getBoPartData().size() - 1).getBo();
                }
                if (collectionType == 8) {
                    return healthData.getPressurePartData() == null || healthData.getPressurePartData().isEmpty()
                            ? 0 : healthData.getPressurePartData().get(healthData.getPressurePartData().size() - 1).getPressure();
                }
                return healthData.getHrPartData() == null || healthData.getHrPartData().isEmpty()
                        ? 0 : healthData.getHrPartData().get(healthData.getHrPartData().size() - 1).getHr();
            }

            /**
             * Order: send the stop command, dispose both callbacks, clear the static session,
             * release the flag and BLE ownership, and only then settle the call. Releasing first
             * means the page can start another measurement as soon as it gets the answer.
             */
            void finish(String failure) {
                if (!completed.compareAndSet(false, true)) return;
                // 无论成功或失败，都尝试关闭测量，避免指环持续耗电。
                try {
                    DHBleSdk.INSTANCE.controlHealthDataJL((byte) command, (byte) 0);
                } catch (Exception ignored) {
                }
                if (dataCallback != null) {
                    try {
                        DHBleSdk.INSTANCE.dispose(dataCallback);
                    } catch (Exception ignored) {
                    }
                }
                if (controlCallback != null) {
                    try {
                        DHBleSdk.INSTANCE.dispose(controlCallback);
                    } catch (Exception ignored) {
                    }
                }
                // Cleared only when the static field still points to this session, so a finishing
                // session never wipes a newer one.
                if (activeRealtimeSession == this) activeRealtimeSession = null;
                // 所有完成、异常、取消和 WebView 销毁都在这里恰好释放一次。
                realtimeMeasurementInProgress.set(false);
                if (connectionManager != null) {
                    connectionManager.endExclusiveBleOperation(REALTIME_BLE_OWNER);
                }
                // Reject or resolve is wrapped because finish may run after the page is gone, for
                // example from handleOnDestroy, and a failure there must not escape.
                if (failure != null) {
                    try {
                        call.reject(failure);
                    } catch (RuntimeException promiseFailure) {
                        // 调用可能已失效，忽略。
                    }
                    return;
                }
                JSObject result = new JSObject();
                result.put("type", type);
                result.put("value", latestValue);
                result.put("unit", unit);
                result.put("collectedAt", System.currentTimeMillis());
                // The reported deviceId is derived from the saved device in preferences, not from
                // the live connection.
                BleDevice device = savedDevice();
                result.put("deviceId", publicDeviceId(device));
                try {
                    call.resolve(result);
                } catch (RuntimeException promiseFailure) {
                    // 调用可能已失效，忽略。
                }
            }

            @Override
            public void cancel(String reason) {
                // An empty or null reason becomes the default cancellation text.
                finish(reason == null || reason.isEmpty() ? "实时测量已取消" : reason);
            }

            /**
             * Both callbacks are subscribed before the start command is sent, so an early reading
             * or failure is not missed.
             */
            void start() {
                dataCallback = new HealthDataBroCallback() {
                    @Override
                    public void onResult(HealthDataSyncBean healthData) {
                        // Readings of 0, including beans of another data type, are ignored; the
                        // first positive value ends the session with success.
                        int value = valueFrom(healthData);
                        if (value > 0) {
                            latestValue = value;
                            // 测量回调可能来自 BLE 线程；统一切回主线程结束。
                            main.post(() -> finish(null));
                        }
                    }

                    @Override
                    public void onSuccess() {
                    }

                    // A data failure ends the session at once, without waiting for the retry or
                    // timeout.
                    @Override
                    public void onFail(int tag) {
                        finish("实时测量失败（" + tag + "）");
                    }
                };
                controlCallback = new HealthDataControlCallback() {
                    @Override
                    public void onResult(Integer code) {
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFail(int tag) {
                        finish("实时测量启动失败（" + tag + "）");
                    }
                };
                // Any exception while subscribing or sending the start command is reported through
                // finish, which still sends the stop command and releases every lock.
                try {
                    DHBleSdk.INSTANCE.subscribeData(dataCallback);
                    DHBleSdk.INSTANCE.subscribeData(controlCallback);
                    DHBleSdk.INSTANCE.controlHealthDataJL((byte) command, (byte) 1);
                    // 30 秒内没收到非零读数时，用同一指令停止后重新开启一次。
                    main.postDelayed(() -> {
                        // Skipped once a value has arrived or the session has ended. Otherwise the
                        // ring gets a stop, then a start 900 ms later, at about 30.9 s, which
                        // leaves about 34.1 s before the 65 s deadline.
                        if (completed.get() || latestValue > 0) return;
                        try {
                            DHBleSdk.INSTANCE.controlHealthDataJL((byte) command, (byte) 0);
                            main.postDelayed(() -> {
                                if (completed.get() || latestValue > 0) return;
                                try {
                                    DHBleSdk.INSTANCE.controlHealthDataJL((byte) command, (byte) 1);
                                } catch (RuntimeException restartFailure) {
                                    finish("实时测量重试失败，请稍后再试");
                                }
                            }, 900L);
                        } catch (RuntimeException stopFailure) {
                            finish("实时测量重试失败，请稍后再试");
                        }
                    }, 30_000L);
                    // 65 秒后结束测量并让出 BLE 操作权。
                    main.postDelayed(() -> {
                        // If a reading arrived but its posted finish has not run yet, this ends
                        // with success; otherwise it reports a timeout. Either way finish ignores
                        // the call once the session is complete.
                        if (latestValue > 0) finish(null);
                        else finish("测量超时，请保持手指和指环稳定后重试");
                    }, 65_000L);
                } catch (Exception exception) {
                    finish("实时测量启动失败：" + exception.getMessage());
                }
            }
        }

        // The static field is set before start so a cancel that arrives while start is running
        // still reaches this session.
        MeasurementSession session = new MeasurementSession();
        activeRealtimeSession = session;
        session.start();
    }

    @PluginMethod
    public void applySetting(PluginCall call) {
        String action = call.getString("action", "");
        // Companion preferences are only stored locally and need no connection, so they are
        // handled before the BLE check.
        if ("companionPreferences".equals(action)) {
            prefs().edit()
                    .putBoolean("message_reminder", Boolean.TRUE.equals(call.getBoolean("messageReminder", false)))
                    .putBoolean("low_battery_reminder", Boolean.TRUE.equals(call.getBoolean("lowBatteryReminder", true)))
                    .putString("distance_unit", call.getString("distanceUnit", "metric"))
                    .putString("temperature_unit", call.getString("temperatureUnit", "celsius"))
                    .apply();
            JSObject result = new JSObject();
            result.put("ok", true);
            call.resolve(result);
            return;
        }
        if (!safeBleConnected("apply-setting")) {
            call.reject("请先连接指环");
            return;
        }
        switch (action) {
            case "timeFormat":
                boolean use24Hour = Boolean.TRUE.equals(call.getBoolean("use24Hour", true));
                // The ring receives 1 for a 24-hour clock and 0 for a 12-hour clock.
                runSetting(call, () -> DHBleSdk.INSTANCE.ringSetTimeformat(use24Hour ? 1 : 0));
                break;
            case "heartMonitoring":
                // Each single monitoring setting reads "enabled" and "intervalMinutes" from the
                // call via monitoringSetting(call).
                runSetting(call, () -> DHBleSdk.INSTANCE.setTimedHeartRateJL(monitoringSetting(call)));
                break;
            case "bloodOxygenMonitoring":
                runSetting(call, () -> DHBleSdk.INSTANCE.setTimedBloodOxygenJL(monitoringSetting(call)));
                break;
            case "hrvMonitoring":
                runSetting(call, () -> DHBleSdk.INSTANCE.setTimedHRVJL(monitoringSetting(call)));
                break;
            case "findDevice":
                runSetting(call, () -> DHBleSdk.INSTANCE.controlFindDeviceJL());
                break;
            case "vibration":
                // Clamped to 1..10 seconds; for example 15 becomes 10 and a missing value becomes
                // 3.
                int durationSeconds = bounded(call.getInt("durationSeconds", 3), 1, 10);
                runSetting(call, () -> DHBleSdk.INSTANCE.setAlarmVibrationDuration(durationSeconds));
                break;
            case "heartAlert": {
                int enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true)) ? 1 : 0;
                // The maximum is clamped to 60..240 first, then the minimum to 30..maximum, so the
                // minimum never exceeds it. For example maximum 50 and minimum 70 give max 60 and
                // min 60.
                int max = bounded(call.getInt("maximum", 120), 60, 240);
                int min = bounded(call.getInt("minimum", 45), 30, max);
                runSetting(call, () -> DHBleSdk.INSTANCE.deviceSetHrAlertCmd(enabled, max, min));
                break;
            }
            case "bloodOxygenAlert": {
                int enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true)) ? 1 : 0;
                int min = bounded(call.getInt("minimum", 90), 50, 100);
                runSetting(call, () -> DHBleSdk.INSTANCE.deviceSetBoAlertCmd(enabled, min));
                break;
            }
            case "healthMonitoringBatch": {
                boolean heartEnabled = Boolean.TRUE.equals(call.getBoolean("heartEnabled", true));
                int heartMinutes = call.getInt("heartInterval", 30);
                boolean boEnabled = Boolean.TRUE.equals(call.getBoolean("oxygenEnabled", true));
                int boMinutes = call.getInt("oxygenInterval", 60);
                boolean hrvEnabled = Boolean.TRUE.equals(call.getBoolean("hrvEnabled", true));
                int hrvMinutes = call.getInt("hrvInterval", 60);

                // 保存偏好后依次写入三项定时测量设置。
                RingMonitoringPolicy.savePreferences(
                        getContext(), heartEnabled, heartMinutes, boEnabled, boMinutes,
                        hrvEnabled, hrvMinutes);
                DrinkReminderBean heart = monitoringSetting(heartEnabled, heartMinutes);
                DrinkReminderBean bo = monitoringSetting(boEnabled, boMinutes);
                DrinkReminderBean hrv = monitoringSetting(hrvEnabled, hrvMinutes);
                // The three writes run 350 ms apart on the main thread under one settings claim.
                runBatch(call,
                        () -> DHBleSdk.INSTANCE.setTimedHeartRateJL(heart),
                        () -> DHBleSdk.INSTANCE.setTimedBloodOxygenJL(bo),
                        () -> DHBleSdk.INSTANCE.setTimedHRVJL(hrv));
                break;
            }
            case "alertBatch": {
                int hrEnabled = Boolean.TRUE.equals(call.getBoolean("heartAlertEnabled", true)) ? 1 : 0;
                int hrMax = bounded(call.getInt("heartMaximum", 120), 60, 240);
                // Same clamping as heartAlert: heart max 60..240, heart min 30..max, oxygen min
                // 50..100.
                int hrMin = bounded(call.getInt("heartMinimum", 45), 30, hrMax);
                int boEnabled = Boolean.TRUE.equals(call.getBoolean("oxygenAlertEnabled", true)) ? 1 : 0;
                int boMin = bounded(call.getInt("oxygenMinimum", 90), 50, 100);
                runBatch(call,
                        () -> DHBleSdk.INSTANCE.deviceSetHrAlertCmd(hrEnabled, hrMax, hrMin),
                        () -> DHBleSdk.INSTANCE.deviceSetBoAlertCmd(boEnabled, boMin));
                break;
            }
            case "moreSettingsBatch": {
                // 解析 HH:mm 格式的每日闹钟时间；秒数忽略，非数字的时间被拒绝。
                String alarmTime = call.getString("alarmTime", "08:00");
                // "7:30" gives 7 and 30, "25:99" clamps to 23 and 59, "9" gives 9:00, and
                // "08:00:30" drops the seconds. An empty or non-numeric part throws
                // NumberFormatException and rejects the call before any lock is taken.
                String[] parts = alarmTime.split(":");
                int hour;
                int minute;
                try {
                    hour = parts.length > 0 ? bounded(Integer.parseInt(parts[0]), 0, 23) : 8;
                    minute = parts.length > 1 ? bounded(Integer.parseInt(parts[1]), 0, 59) : 0;
                } catch (NumberFormatException invalid) {
                    call.reject("闹钟时间格式无效");
                    return;
                }
                // Built like the single "alarm" case: id 1, start and end at the same time, seven
                // repeat entries all 1, no delay, add flag set; only the tag text differs.
                AlarmRemainderBean daily = new AlarmRemainderBean();
                daily.setAlarmId(1);
                daily.setAlarmTag("乐龄提醒");
                daily.setOpen(Boolean.TRUE.equals(call.getBoolean("alarmEnabled", false)));
                daily.setStartHour(hour);
                daily.setStartMin(minute);
                daily.setEndHour(hour);
                daily.setEndMin(minute);
                daily.setRepeatModel(new int[]{1, 1, 1, 1, 1, 1, 1});
                daily.setDelayRemain(false);
                daily.setAdd(true);
                int vibrationSeconds = bounded(call.getInt("vibrationDuration", 3), 1, 10);
                boolean clockUse24Hour = Boolean.TRUE.equals(call.getBoolean("use24Hour", true));
                // Saves the same companion keys as "companionPreferences", locally and before the
                // BLE writes.
                prefs().edit()
                        .putBoolean("message_reminder", Boolean.TRUE.equals(call.getBoolean("messageReminder", false)))
                        .putBoolean("low_battery_reminder", Boolean.TRUE.equals(call.getBoolean("lowBatteryReminder", true)))
                        .putString("distance_unit", call.getString("distanceUnit", "metric"))
                        .putString("temperature_unit", call.getString("temperatureUnit", "celsius"))
                        .apply();
                // Alarm, vibration length and clock format are sent 350 ms apart; success is
                // reported about 1300 ms after the start.
                runBatch(call,
                        () -> DHBleSdk.INSTANCE.setAlarmRemindJL(Collections.singletonList(daily)),
                        () -> DHBleSdk.INSTANCE.setAlarmVibrationDuration(vibrationSeconds),
                        () -> DHBleSdk.INSTANCE.ringSetTimeformat(clockUse24Hour ? 1 : 0));
                break;
            }
            case "alarm": {
                // Hour clamped to 0..23 and minute to 0..59; missing values give 8:00.
                int hour = bounded(call.getInt("hour", 8), 0, 23);
                int minute = bounded(call.getInt("minute", 0), 0, 59);
                AlarmRemainderBean alarm = new AlarmRemainderBean();
                alarm.setAlarmId(1);
                alarm.setAlarmTag(call.getString("label", "提醒"));
                alarm.setOpen(Boolean.TRUE.equals(call.getBoolean("enabled", true)));
                alarm.setStartHour(hour);
                alarm.setStartMin(minute);
                // 结束时刻与开始时刻一致。
                alarm.setEndHour(hour);
                alarm.setEndMin(minute);
                alarm.setRepeatModel(new int[]{1, 1, 1, 1, 1, 1, 1});
                alarm.setDelayRemain(false);
                alarm.setAdd(true);
                runSetting(call, () -> DHBleSdk.INSTANCE.setAlarmRemindJL(Collections.singletonList(alarm)));
                break;
            }
            case "testMessage": {
                // A fixed test notification stamped with the current time and this app's package
                // name, sent through runMessageSetting, which waits for the ring's answer.
                MsgPushBean message = new MsgPushBean();
                message.setTimeMill(System.currentTimeMillis());
                message.setMsgType(0);
                message.setTitle("乐龄心情");
                message.setContent("指环消息提醒测试");
                message.setAppId(getContext().getPackageName());
                runMessageSetting(call, message);
                break;
            }
            default:
                call.reject("暂不支持该项设置");
        }
    }

    @PluginMethod
    public void getCompanionStatus(PluginCall call) {
        JSObject result = new JSObject();
        // Notification access is judged by whether the system's enabled-listener string contains
        // this package name, a plain substring test; a null string counts as no access.
        String listeners = Settings.Secure.getString(
                getContext().getContentResolver(), "enabled_notification_listeners");
        result.put("notificationAccess",
                listeners != null && listeners.contains(getContext().getPackageName()));
        // The defaults match the ones applySetting writes, so an unset preference reads the same
        // as a fresh default save.
        result.put("messageReminder", prefs().getBoolean("message_reminder", false));
        result.put("lowBatteryReminder", prefs().getBoolean("low_battery_reminder", true));
        result.put("distanceUnit", prefs().getString("distance_unit", "metric"));
        result.put("temperatureUnit", prefs().getString("temperature_unit", "celsius"));
        call.resolve(result);
    }

    @PluginMethod
    public void openNotificationAccess(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // NEW_TASK is added because the activity is started from the plugin context rather
            // than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception exception) {
            call.reject("无法打开消息提醒权限设置");
        }
    }

    @PluginMethod
    public void getBattery(PluginCall call) {
        if (!safeBleConnected("get-battery")) {
            call.reject("请先连接指环");
            return;
        }
        // Three paths: a cache younger than 5 minutes answers at once; if a read is already
        // running, its result is reused; otherwise a new power read is sent. For example a value
        // cached 4 minutes ago is returned without BLE traffic.
        int cachedPercent = prefs().getInt("battery_percent", -1);
        long updatedAt = prefs().getLong("battery_updated_at", 0L);
        if (cachedPercent >= 0 && System.currentTimeMillis() - updatedAt < DEVICE_METADATA_STALE_MS) {
            JSObject result = new JSObject();
            result.put("percent", cachedPercent);
            result.put("lowPower", prefs().getBoolean("battery_low", false));
            call.resolve(result);
            return;
        }

        if (!batteryReadInProgress.compareAndSet(false, true)) {
            // While another read runs, any cached percent is returned even if stale. With no cache
            // at all the call waits 8.2 s, just past that read's 8 s timeout, and then reports
            // whatever was cached.
            int latestPercent = prefs().getInt("battery_percent", -1);
            if (latestPercent >= 0) {
                JSObject result = new JSObject();
                result.put("percent", latestPercent);
                result.put("lowPower", prefs().getBoolean("battery_low", false));
                call.resolve(result);
            } else {
                // 已有读取在进行，稍后直接返回它写入的缓存。
                main.postDelayed(() -> {
                    int percent = prefs().getInt("battery_percent", -1);
                    if (percent < 0) {
                        call.reject("电量读取超时");
                        return;
                    }
                    JSObject result = new JSObject();
                    result.put("percent", percent);
                    result.put("lowPower", prefs().getBoolean("battery_low", false));
                    call.resolve(result);
                }, 8_200L);
            }
            return;
        }

        // Whichever of result, failure or timeout flips this first disposes the callback, releases
        // the read flag and settles the call; the others return at once.
        AtomicBoolean completed = new AtomicBoolean(false);
        PowerCallback callback = new PowerCallback() {
            @Override
            public void onResult(PowerBean bean) {
                if (!completed.compareAndSet(false, true)) return;
                DHBleSdk.INSTANCE.dispose(this);
                batteryReadInProgress.set(false);
                JSObject result = new JSObject();
                // The reported power is clamped to 0..100, and a null bean gives -1, which is sent
                // as null. cacheBattery still stamps the update time, so the stale value counts as
                // fresh for 5 minutes.
                int percent = bean == null ? -1 : Math.max(0, Math.min(100, bean.getPower()));
                boolean low = bean != null && bean.isLowPower();
                cacheBattery(percent, low);
                result.put("percent", percent < 0 ? null : percent);
                result.put("lowPower", low);
                // The warning fires when the ring flags low power or reports 20 or less, using the
                // unclamped value.
                if (bean != null && (bean.isLowPower() || bean.getPower() <= 20)) notifyLowBattery(bean.getPower());
                call.resolve(result);
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(int tag) {
                if (!completed.compareAndSet(false, true)) return;
                DHBleSdk.INSTANCE.dispose(this);
                batteryReadInProgress.set(false);
                call.reject("电量读取失败");
            }
        };
        // Subscribe, arm the 8 s timeout, then send the request, so a fast reply cannot arrive
        // before its callback is registered.
        DHBleSdk.INSTANCE.subscribeData(callback);
        main.postDelayed(() -> {
            if (!completed.compareAndSet(false, true)) return;
            DHBleSdk.INSTANCE.dispose(callback);
            batteryReadInProgress.set(false);
            call.reject("电量读取超时");
        }, 8000L);
        DHBleSdk.INSTANCE.getPowerJL();
    }

    private void refreshDeviceMetadataIfNeeded() {
        // Nothing is read while the ring is not ready, a realtime measurement holds the lock, or a
        // health sync is running.
        if (!safeBleConnected("device-metadata") || realtimeMeasurementInProgress.get()) return;
        if (healthSyncCoordinator != null && healthSyncCoordinator.isSyncing()) return;
        long now = System.currentTimeMillis();
        long batteryUpdatedAt = prefs().getLong("battery_updated_at", 0L);
        // At most one read per call. A stale battery value wins; firmware is asked for only when
        // the battery is fresh, no version is cached and the last check is at least 30 minutes
        // old. For example fresh battery, empty firmware and a check 40 minutes ago start a
        // firmware read.
        if (now - batteryUpdatedAt >= DEVICE_METADATA_STALE_MS) {
            refreshBatteryCache();
            return;
        }
        String firmware = prefs().getString("firmware_version", "");
        long checkedAt = prefs().getLong("firmware_checked_at", 0L);
        if (firmware.trim().isEmpty() && now - checkedAt >= FIRMWARE_RETRY_MS) {
            refreshFirmwareCache();
        }
    }

    private void refreshBatteryCache() {
        // Background variant of the getBattery read with no call to answer; failure and timeout
        // only release the flag, leaving the previous cache in place.
        if (!batteryReadInProgress.compareAndSet(false, true)) return;
        AtomicBoolean completed = new AtomicBoolean(false);
        PowerCallback callback = new PowerCallback() {
            @Override
            public void onResult(PowerBean bean) {
                if (!completed.compareAndSet(false, true)) return;
                int percent = bean == null ? -1 : Math.max(0, Math.min(100, bean.getPower()));
                boolean low = bean != null && bean.isLowPower();
                cacheBattery(percent, low);
                if (bean != null && (bean.isLowPower() || bean.getPower() <= 20)) notifyLowBattery(bean.getPower());
                finish();
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(int tag) {
                if (!completed.compareAndSet(false, true)) return;
                finish();
            }

            private void finish() {
                DHBleSdk.INSTANCE.dispose(this);
                batteryReadInProgress.set(false);
            }
        };
        try {
            DHBleSdk.INSTANCE.subscribeData(callback);
            main.postDelayed(() -> {
                if (!completed.compareAndSet(false, true)) return;
                DHBleSdk.INSTANCE.dispose(callback);
                batteryReadInProgress.set(false);
            }, 8000L);
            DHBleSdk.INSTANCE.getPowerJL();
        } catch (RuntimeException exception) {
            batteryReadInProgress.set(false);
        }
    }

    private void refreshFirmwareCache() {
        // firmware_checked_at is written on success, failure, timeout and send error, which spaces
        // out retries by FIRMWARE_RETRY_MS. A version is stored only when the trimmed UI version
        // is non-empty.
        if (!firmwareReadInProgress.compareAndSet(false, true)) return;
        AtomicBoolean completed = new AtomicBoolean(false);
        FirmwareCallback callback = new FirmwareCallback() {
            @Override
            public void onResult(FirmVersionBean bean) {
                if (!completed.compareAndSet(false, true)) return;
                String firmware = bean == null ? "" : safe(bean.getUiVersion()).trim();
                if (!firmware.isEmpty()) {
                    prefs().edit().putString("firmware_version", firmware).apply();
                }
                finish();
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(int tag) {
                if (!completed.compareAndSet(false, true)) return;
                finish();
            }

            private void finish() {
                DHBleSdk.INSTANCE.dispose(this);
                prefs().edit().putLong("firmware_checked_at", System.currentTimeMillis()).apply();
                firmwareReadInProgress.set(false);
            }
        };
        try {
            DHBleSdk.INSTANCE.subscribeData(callback);
            main.postDelayed(() -> {
                if (!completed.compareAndSet(false, true)) return;
                DHBleSdk.INSTANCE.dispose(callback);
                prefs().edit().putLong("firmware_checked_at", System.currentTimeMillis()).apply();
                firmwareReadInProgress.set(false);
            }, 8000L);
            DHBleSdk.INSTANCE.getFirmwareVersionJL();
        } catch (RuntimeException exception) {
            prefs().edit().putLong("firmware_checked_at", System.currentTimeMillis()).apply();
            firmwareReadInProgress.set(false);
        }
    }

    // The timestamp and low flag are always written, while the percent is written only when it is
    // 0 or more, so an unreadable reply keeps the old percent but restarts its 5-minute freshness.
    private void cacheBattery(int percent, boolean low) {
        SharedPreferences.Editor editor = prefs().edit()
                .putLong("battery_updated_at", System.currentTimeMillis())
                .putBoolean("battery_low", low);
        if (percent >= 0) editor.putInt("battery_percent", percent);
        editor.apply();
    }

    private void notifyLowBattery(int percent) {
        // Honors the "low_battery_reminder" preference, whose default is on. Creating the channel
        // each time does nothing once it exists, and the fixed notification id makes each warning
        // replace the last.
        if (!prefs().getBoolean("low_battery_reminder", true)) return;
        NotificationManager manager = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel(
                "ring_battery", "指环低电提醒", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new NotificationCompat.Builder(getContext(), "ring_battery")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("指环电量较低")
                .setContentText("当前电量 " + Math.max(0, percent) + "% ，请及时充电")
                .setAutoCancel(true)
                .build();
        manager.notify(0x0AFF, notification);
    }

    private DrinkReminderBean monitoringSetting(PluginCall call) {
        // Reads "enabled" with default true and "intervalMinutes" with default 60.
        return monitoringSetting(
                Boolean.TRUE.equals(call.getBoolean("enabled", true)),
                call.getInt("intervalMinutes", 60));
    }

    // The window covers the whole day, 00:00 to 23:59, with seven repeat entries all 1. The
    // interval is clamped to 5..240 minutes, so 2 becomes 5, 300 becomes 240 and null becomes 5.
    private DrinkReminderBean monitoringSetting(boolean enabled, Integer intervalMinutes) {
        DrinkReminderBean setting = new DrinkReminderBean();
        setting.setOpen(enabled);
        setting.setStartHour(0);
        setting.setStartMin(0);
        setting.setEndHour(23);
        setting.setEndMin(59);
        // 自动测量间隔（分钟），限制在 5 到 240 之间。
        setting.setRemindDuration(bounded(intervalMinutes, 5, 240));
        setting.setRepeatModel(new int[]{1, 1, 1, 1, 1, 1, 1});
        return setting;
    }

    // Commands run on the main thread at 0, 350, 700 ms and so on, and success is sent at
    // n*350+250 ms, 1300 ms for three commands. Success means no command threw; no ring
    // acknowledgement is awaited. The first exception releases the settings claim, rejects and
    // skips later commands.
    private void runBatch(PluginCall call, Runnable... commands) {
        if (!beginSettingsOperation(call)) return;
        AtomicBoolean ended = new AtomicBoolean(false);
        for (int index = 0; index < commands.length; index++) {
            Runnable command = commands[index];
            main.postDelayed(() -> {
                if (ended.get()) return;
                try {
                    command.run();
                } catch (Exception exception) {
                    if (ended.compareAndSet(false, true)) {
                        endSettingsOperation();
                        call.reject("设置写入失败：" + exception.getMessage());
                    }
                }
            }, index * 350L);
        }
        main.postDelayed(() -> {
            if (!ended.compareAndSet(false, true)) return;
            endSettingsOperation();
            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("commands", commands.length);
            call.resolve(result);
        }, commands.length * 350L + 250L);
    }

    private int bounded(Integer value, int minimum, int maximum) {
        // A null value becomes the minimum. The outer max wins when the bounds cross, so
        // bounded(70, 30, 60) is 60 and bounded(5, 30, 20) is 30.
        return Math.max(minimum, Math.min(maximum, value == null ? minimum : value));
    }

    private void runSetting(PluginCall call, Runnable command) {
        // Subscribes a status callback, arms an 8 s timeout, then runs the command on the calling
        // thread. Whichever of success, failure, timeout or a thrown exception comes first
        // disposes the callback, releases the settings claim and settles the call.
        if (!beginSettingsOperation(call)) return;
        AtomicBoolean completed = new AtomicBoolean(false);
        CommonStatusCallback callback = new CommonStatusCallback() {
            @Override
            public void onSuccess(int code) {
                if (!completed.compareAndSet(false, true)) return;
                try {
                    DHBleSdk.INSTANCE.dispose(this);
                } catch (RuntimeException ignored) {
                }
                endSettingsOperation();
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("code", code);
                call.resolve(result);
            }

            @Override
            public void onFail(int code, int index) {
                if (!completed.compareAndSet(false, true)) return;
                try {
                    DHBleSdk.INSTANCE.dispose(this);
                } catch (RuntimeException ignored) {
                }
                endSettingsOperation();
                call.reject("设置失败，请保持指环靠近手机");
            }
        };
        try {
            // If subscribing throws, no timeout has been posted yet, so the claim is released and
            // the call rejected right here.
            DHBleSdk.INSTANCE.subscribeStatus(callback);
        } catch (RuntimeException exception) {
            completed.set(true);
            endSettingsOperation();
            call.reject("设置失败：" + exception.getMessage());
            return;
        }
        main.postDelayed(() -> {
            if (!completed.compareAndSet(false, true)) return;
            try {
                DHBleSdk.INSTANCE.dispose(callback);
            } catch (RuntimeException ignored) {
            }
            endSettingsOperation();
            call.reject("设置超时，请重试");
        }, 8000L);
        try {
            command.run();
        } catch (Exception exception) {
            if (!completed.compareAndSet(false, true)) return;
            try {
                DHBleSdk.INSTANCE.dispose(callback);
            } catch (RuntimeException ignored) {
            }
            endSettingsOperation();
            call.reject("设置失败：" + exception.getMessage());
        }
    }

    // Same pattern as runSetting but through a data callback. onResult and onSuccess both count as
    // success, and whichever arrives first settles the call.
    private void runMessageSetting(PluginCall call, MsgPushBean message) {
        if (!beginSettingsOperation(call)) return;
        AtomicBoolean completed = new AtomicBoolean(false);
        MsgPushSettingCallback callback = new MsgPushSettingCallback() {
            @Override
            public void onResult(Integer code) {
                finish();
            }

            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onFail(int code) {
                if (!completed.compareAndSet(false, true)) return;
                try {
                    DHBleSdk.INSTANCE.dispose(this);
                } catch (RuntimeException ignored) {
                }
                endSettingsOperation();
                call.reject("消息提醒发送失败");
            }

            private void finish() {
                if (!completed.compareAndSet(false, true)) return;
                try {
                    DHBleSdk.INSTANCE.dispose(this);
                } catch (RuntimeException ignored) {
                }
                endSettingsOperation();
                JSObject result = new JSObject();
                result.put("ok", true);
                call.resolve(result);
            }
        };
        try {
            DHBleSdk.INSTANCE.subscribeData(callback);
        } catch (RuntimeException exception) {
            completed.set(true);
            endSettingsOperation();
            call.reject("消息提醒发送失败");
            return;
        }
        main.postDelayed(() -> {
            if (!completed.compareAndSet(false, true)) return;
            try {
                DHBleSdk.INSTANCE.dispose(callback);
            } catch (RuntimeException ignored) {
            }
            endSettingsOperation();
            call.reject("消息提醒发送超时");
        }, 8000L);
        try {
            DHBleSdk.INSTANCE.setPushMsgJL(message);
        } catch (RuntimeException exception) {
            if (!completed.compareAndSet(false, true)) return;
            try {
                DHBleSdk.INSTANCE.dispose(callback);
            } catch (RuntimeException ignored) {
            }
            endSettingsOperation();
            call.reject("消息提醒发送失败");
        }
    }

    // On failure the call is already rejected, and the caller must return without calling
    // endSettingsOperation, because the ownership belongs to someone else.
    private boolean beginSettingsOperation(PluginCall call) {
        if (connectionManager == null) connectionManager = RingConnectionManager.get(getContext());
        if (connectionManager.beginExclusiveBleOperation(SETTINGS_BLE_OWNER)) return true;
        call.reject("指环正在处理其他操作，请稍候");
        return false;
    }

    private void endSettingsOperation() {
        // Releases only the settings owner, so a running realtime measurement keeps its claim.
        if (connectionManager != null) connectionManager.endExclusiveBleOperation(SETTINGS_BLE_OWNER);
    }

    @PluginMethod
    public void scanDevices(PluginCall call) {
        // Order of checks: Bluetooth on, location services on, nearby permission on Android 12 and
        // later, then location permission. Each prompt resumes the chain in its callback instead
        // of returning to this method.
        if (!bluetoothEnabled()) {
            call.reject("请先打开手机蓝牙");
            return;
        }
        if (!locationEnabled()) {
            call.reject("请先打开手机位置信息");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("nearby") != PermissionState.GRANTED) {
            requestPermissionForAlias("nearby", call, "scanPermissionCallback");
            return;
        }
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "locationPermissionCallback");
            return;
        }
        beginScan(call);
    }

    // After the nearby prompt. Once nearby is granted it asks for location, answered below.
    @PermissionCallback
    private void scanPermissionCallback(PluginCall call) {
        // Nearby is checked again because the callback runs whatever the user chose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("nearby") != PermissionState.GRANTED) {
            call.reject("未获得蓝牙搜索权限");
            return;
        }
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "locationPermissionCallback");
            return;
        }
        beginScan(call);
    }

    @PermissionCallback
    private void locationPermissionCallback(PluginCall call) {
        // A refusal rejects the call; a grant goes straight to the scan.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("未获得位置权限");
            return;
        }
        beginScan(call);
    }

    @PluginMethod
    public void connectDevice(PluginCall call) {
        // Without a "device" object the current or saved device is reconnected; otherwise a device
        // is built from the given fields.
        JSObject input = call.getObject("device");
        if (input == null) {
            BleDevice device = connectionManager == null ? savedDevice() : connectionManager.currentDevice();
            if (device == null) {
                call.reject("请先搜索并选择指环");
                return;
            }
            connect(call, device);
            return;
        }
        connect(call, deviceFrom(input));
    }

    @PluginMethod
    public void syncRecentDays(PluginCall call) {
        if (!safeBleConnected("sync-recent-days")) {
            call.reject("指环未连接，请先重新连接");
            return;
        }
        if (realtimeMeasurementInProgress.get()) {
            call.reject("实时测量正在进行，请稍候");
            return;
        }
        // Days are clamped to 1..RwFitRingData.MAX_DAYS and only limit how many days are returned;
        // the outbox below always receives MAX_DAYS days.
        int requestedDays = call.getInt("days", 7);
        // 返回天数限制在 1 到 7 天。
        int days = Math.max(1, Math.min(RwFitRingData.MAX_DAYS, requestedDays));
        if (healthSyncCoordinator == null) {
            healthSyncCoordinator = RingHealthSyncCoordinator.get(getContext());
        }
        // The attempt is recorded as "manual" before the coordinator decides whether it starts,
        // joins or rejects the sync.
        RingSyncStatusStore.markAttemptStarted(getContext(), "manual");

        // Starts as REJECTED and is replaced in onDispatched. Its lowercased name is returned as
        // syncRequestMode, for example "joined" when this call attached to a sync already running.
        AtomicReference<RingHealthSyncCoordinator.Disposition> dispositionRef =
                new AtomicReference<>(RingHealthSyncCoordinator.Disposition.REJECTED);
        healthSyncCoordinator.sync(new RingHealthSyncCoordinator.Callback() {
            @Override
            public void onDispatched(RingHealthSyncCoordinator.Disposition coordinatorDisposition) {
                dispositionRef.set(coordinatorDisposition);
                JSObject initial = new JSObject();
                initial.put("completed", 0);
                initial.put("total", 100);
                initial.put("type", "all_health");
                // The first progress event tells the page whether this call started a new batch,
                // joined one already running, or was rejected; only the rejected case is given
                // status "error".
                initial.put("phase", coordinatorDisposition == RingHealthSyncCoordinator.Disposition.JOINED
                        ? "joined_batch"
                        : (coordinatorDisposition == RingHealthSyncCoordinator.Disposition.STARTED
                        ? "started_batch" : "rejected_batch"));
                initial.put("status", coordinatorDisposition
                        == RingHealthSyncCoordinator.Disposition.REJECTED ? "error" : "syncing");
                notifyListeners("syncProgress", initial);
            }

            @Override
            public void onProgress(int completed, String phase) {
                JSObject progress = new JSObject();
                progress.put("completed", completed);
                progress.put("total", 100);
                progress.put("type", "all_health");
                progress.put("phase", phase);
                // Progress is on a 0..100 scale, and 100 or more is reported as success.
                progress.put("status", completed >= 100 ? "success" : "syncing");
                notifyListeners("syncProgress", progress);
            }

            @Override
            public void onComplete(RingHealthSyncCoordinator.Result syncResult) {
                RingSyncStatusStore.record(getContext(), syncResult);
                // An "error" status without useful data for today rejects the call and reports a
                // failed external sync to the keep-alive service; the message differs when today
                // only has a zero-step placeholder.
                if ("error".equals(syncResult.status) && !syncResult.data.hasUsefulTodayData()) {
                    RwFitRingKeepAliveService.onExternalSyncFinished(getContext(), false);
                    call.reject(syncResult.data.hasTodayZeroStepPlaceholder()
                            ? "本轮仅返回0步占位数据，5分钟后自动重试"
                            : "指环未返回今天的有效健康数据，5分钟后自动重试");
                    return;
                }
                BleDevice deviceInfo = connectionManager == null
                        ? savedDevice() : connectionManager.currentDevice();
                RwFitHealthOutbox.EnqueueResult queued;
                try {
                    // The data is queued locally before the page is answered, and a queueing
                    // failure rejects the call. Persisted ids are marked only for a "complete"
                    // result.
                    queued = RwFitHealthOutbox.enqueueBatch(
                            getContext(), syncResult.data, publicDeviceId(deviceInfo), RwFitRingData.MAX_DAYS);
                    if ("complete".equals(syncResult.status)) {
                        RingSyncStatusStore.markPersisted(getContext(), queued.ids);
                    }
                } catch (Exception failed) {
                    RwFitRingKeepAliveService.onExternalSyncFinished(getContext(), false);
                    call.reject("健康数据本地保存失败，请重新同步", failed);
                    return;
                }

                // The keep-alive service hears success only for a "complete" status with useful
                // today data; other statuses still resolve the call but count as not accepted.
                boolean serverAccepted = "complete".equals(syncResult.status)
                        && syncResult.data.hasUsefulTodayData();
                RwFitRingKeepAliveService.onExternalSyncFinished(getContext(), serverAccepted);

                JSObject result = baseStatus();
                result.put("state", "connected");
                result.put("deviceId", publicDeviceId(deviceInfo));
                result.put("firmwareVersion", prefs().getString("firmware_version", ""));
                JSArray dayArray = new JSArray();
                for (RwFitRingData.Day day : syncResult.data.recentDays(days)) {
                    dayArray.put(dayObject(day));
                }
                result.put("days", dayArray);
                result.put("status", syncResult.status);
                result.put("todayDataAvailable", syncResult.data.hasTodayData());
                result.put("todayStepsAvailable", syncResult.data.hasTodaySteps());
                result.put("durationMs", syncResult.durationMs);
                result.put("usefulTodayData", syncResult.data.hasUsefulTodayData());
                result.put("zeroStepPlaceholder", syncResult.data.hasTodayZeroStepPlaceholder());
                result.put("queuedUploads", queued.count);
                result.put("syncRequestMode", dispositionRef.get().name().toLowerCase(Locale.ROOT));
                JSArray receivedTypes = new JSArray();
                for (String type : syncResult.receivedTypes) receivedTypes.put(type);
                result.put("receivedTypes", receivedTypes);
                JSObject attempt = new JSObject();
                attempt.put("type", "all_health");
                attempt.put("status", syncResult.status);
                attempt.put("progress", syncResult.progress);
                attempt.put("durationMs", syncResult.durationMs);
                if (syncResult.errorCode != 0) attempt.put("errorCode", syncResult.errorCode);
                JSArray attempts = new JSArray();
                attempts.put(attempt);
                result.put("attempts", attempts);
                result.put("message", syncResult.message);
                call.resolve(result);
            }
        });
    }

    @PluginMethod
    public void requestAutoSyncCheck(PluginCall call) {
        Context appContext = getContext().getApplicationContext();
        // Runs on a background thread with the application context, since draining uploads up to
        // 200 items from the outbox before answering.
        new Thread(() -> {
            // 上传前先读取是否在等待服务端确认。
            boolean awaitingServerConfirmation =
                    RingSyncStatusStore.awaitingServerConfirmation(appContext);
            // 上传本机已有的待发送健康数据。
            HealthUploadClient.DrainResult upload = HealthUploadClient.drain(appContext, 200, true);
            // While a server confirmation is awaited, the drain outcome goes to the keep-alive
            // service; otherwise any acknowledged item marks the sync store as uploaded.
            if (awaitingServerConfirmation) {
                RwFitRingKeepAliveService.onExternalUploadFinished(
                        appContext, upload.complete());
            } else if (upload.acknowledged > 0) {
                RingSyncStatusStore.markUploaded(appContext);
            }
            // Items left pending are handed to the service for a later retry, with the drain error
            // or "retry_scheduled" as the reason; this is skipped while a confirmation is awaited.
            if (upload.pending > 0 && !awaitingServerConfirmation) {
                RwFitRingKeepAliveService.deferPendingUploads(appContext,
                        upload.error.isEmpty() ? "retry_scheduled" : upload.error);
            }
            RwFitRingKeepAliveService.requestAutoSyncCheck(appContext, "web_foreground");
            // The status is resolved back on the main thread after the auto-sync check has been
            // requested.
            main.post(() -> call.resolve(baseStatus()));
        }, "leling-foreground-upload-check").start();
    }

    @PluginMethod
    public void recoverStuckSync(PluginCall call) {
        if (healthSyncCoordinator == null) {
            healthSyncCoordinator = RingHealthSyncCoordinator.get(getContext());
        }
        // Only a sync the coordinator reports as stale is cancelled; "recovered" says whether that
        // happened, and the values after it show the resulting state.
        boolean stale = healthSyncCoordinator.isSyncStale();
        if (stale) healthSyncCoordinator.cancel("web_watchdog");
        JSObject status = baseStatus();
        status.put("recovered", stale);
        status.put("syncInProgress", healthSyncCoordinator.isSyncing());
        status.put("syncElapsedMs", healthSyncCoordinator.syncElapsedMs());
        call.resolve(status);
    }

    @PluginMethod
    public void enableKeepAlive(PluginCall call) {
        // 先记录当前会话并安排后台同步。
        BackgroundSyncScheduler.captureSessionAndSchedule(getContext());
        if (savedDevice() == null) {
            call.reject("请先绑定乐龄智能指环");
            return;
        }
        if (!permissionGranted()) {
            call.reject("请先允许蓝牙和位置信息权限");
            return;
        }
        if (!hasNotificationPermission()) {
            requestPermissionForAlias("notifications", call, "keepAliveNotificationCallback");
            return;
        }
        resolveEnableKeepAlive(call);
    }

    @PluginMethod
    public void disableKeepAlive(PluginCall call) {
        // The opt-out flag stops ensureKeepAliveByDefault from turning the service back on at the
        // next status or connection.
        prefs().edit().putBoolean("keep_alive_opt_out", true).apply();
        RwFitRingKeepAliveService.setEnabled(getContext(), false);
        try {
            getContext().stopService(RwFitRingKeepAliveService.intent(getContext()));
        } catch (RuntimeException ignored) {
        }
        getStatus(call);
    }

    @PluginMethod
    public void markSyncUploaded(PluginCall call) {
        // 回执数量大于 0 时通知常驻服务上传已完成。
        int acknowledged = call.getInt("acknowledgedCount", 0);
        if (acknowledged > 0) RwFitRingKeepAliveService.onExternalUploadFinished(getContext(), true);
        JSObject result = new JSObject();
        result.put("ok", acknowledged > 0);
        result.put("acknowledged", acknowledged);
        call.resolve(result);
    }

    @PluginMethod
    public void queueHealthUpload(PluginCall call) {
        String endpoint = call.getString("endpoint", "");
        JSObject payload = call.getObject("payload");
        // Only these two endpoints are accepted, and the payload is stored as its JSON string.
        if (!"/api/activity/daily".equals(endpoint)
                && !"/api/activity/health/daily".equals(endpoint)) {
            call.reject("健康数据类型无效");
            return;
        }
        if (payload == null) {
            call.reject("健康数据不能为空");
            return;
        }
        try {
            String key = HealthUploadOutbox.enqueue(getContext(), endpoint, payload.toString());
            String subject = BackgroundCredentialStore.subject(getContext());
            String uploadSubject = subject.isEmpty() ? HealthUploadOutbox.UNASSIGNED_OWNER : subject;
            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("idempotencyKey", key);
            // The pending count uses the same subject-or-unassigned owner as getStatus.
            result.put("pending", HealthUploadOutbox.get(getContext()).pendingCount(uploadSubject));
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("健康数据本机保存失败", exception);
        }
    }

    @PluginMethod
    public void flushHealthUploads(PluginCall call) {
        // Same drain-and-report sequence as requestAutoSyncCheck, but it returns the drain figures
        // and does not request an auto-sync check.
        new Thread(() -> {
            boolean awaitingServerConfirmation =
                    RingSyncStatusStore.awaitingServerConfirmation(getContext());
            HealthUploadClient.DrainResult result =
                    HealthUploadClient.drain(getContext(), 200, true);
            if (awaitingServerConfirmation) {
                RwFitRingKeepAliveService.onExternalUploadFinished(
                        getContext(), result.complete());
            } else if (result.acknowledged > 0) {
                RingSyncStatusStore.markUploaded(getContext());
            }
            if (result.pending > 0 && !awaitingServerConfirmation) {
                RwFitRingKeepAliveService.deferPendingUploads(getContext(),
                        result.error.isEmpty() ? "retry_scheduled" : result.error);
            }
            JSObject response = new JSObject();
            response.put("ok", result.complete());
            response.put("attempted", result.attempted);
            response.put("acknowledged", result.acknowledged);
            response.put("pending", result.pending);
            response.put("error", result.error);
            // The cursor is read with the raw credential subject, as getStatus does.
            response.put("cursor", HealthUploadOutbox.get(getContext())
                    .lastCursor(BackgroundCredentialStore.subject(getContext())));
            main.post(() -> call.resolve(response));
        }, "leling-health-outbox-flush").start();
    }

    @PermissionCallback
    private void keepAliveNotificationCallback(PluginCall call) {
        // A refused notification permission rejects the call, since the foreground service needs
        // its notification.
        if (!hasNotificationPermission()) {
            call.reject("请先允许通知权限，才能保持后台连接");
            return;
        }
        resolveEnableKeepAlive(call);
    }

    private void resolveEnableKeepAlive(PluginCall call) {
        // Clears the opt-out, marks the service enabled, then starts it in the foreground; a start
        // failure rejects, and success answers with the full getStatus result.
        prefs().edit().putBoolean("keep_alive_opt_out", false).apply();
        RwFitRingKeepAliveService.setEnabled(getContext(), true);
        try {
            ContextCompat.startForegroundService(
                    getContext(), RwFitRingKeepAliveService.intent(getContext()));
        } catch (RuntimeException exception) {
            call.reject("常驻连接启动失败，请稍后重试", exception);
            return;
        }
        getStatus(call);
    }

    private void ensureKeepAliveByDefault() {
        // Skipped when no device is saved, the user opted out, Bluetooth or location permission is
        // missing, or the service is already enabled, so repeated status calls do not restart it.
        if (savedDevice() == null || prefs().getBoolean("keep_alive_opt_out", false)
                || !permissionGranted()
                || RwFitRingKeepAliveService.isEnabled(getContext())) {
            return;
        }
        BackgroundSyncScheduler.captureSessionAndSchedule(getContext());
        RwFitRingKeepAliveService.setEnabled(getContext(), true);
        try {
            ContextCompat.startForegroundService(
                    getContext(), RwFitRingKeepAliveService.intent(getContext()));
        } catch (RuntimeException exception) {
            // 启动失败只记录，不影响页面。
            SelretraCrashLogger.record(getContext(), "rwfit:keep-alive-default", exception);
        }
    }

    @PluginMethod
    public void disconnectDevice(PluginCall call) {
        if (connectionManager == null) connectionManager = RingConnectionManager.get(getContext());
        // The measurement and sync are stopped before the link drops. disconnect(false) keeps the
        // bound device, so the state reads "disconnected" while one is saved.
        cancelActiveRealtimeMeasurement("实时测量已因设备断开而取消");
        if (healthSyncCoordinator != null) healthSyncCoordinator.cancel("device_disconnect");
        connectionManager.disconnect(false);
        JSObject result = baseStatus();
        result.put("state", savedDevice() == null ? "unbound" : "disconnected");
        call.resolve(result);
    }

    @PluginMethod
    public void forgetDevice(PluginCall call) {
        // The companion association and keep-alive service go first, then measurement and sync,
        // then disconnect(true) and the sync-status store, so the reply always reads "unbound".
        RingCompanionManager.disassociateBound(getContext());
        RwFitRingKeepAliveService.setEnabled(getContext(), false);
        try {
            getContext().stopService(RwFitRingKeepAliveService.intent(getContext()));
        } catch (RuntimeException ignored) {
        }
        if (connectionManager == null) connectionManager = RingConnectionManager.get(getContext());
        cancelActiveRealtimeMeasurement("实时测量已因解除绑定而取消");
        if (healthSyncCoordinator != null) healthSyncCoordinator.cancel("device_forgotten");
        connectionManager.disconnect(true);
        RingSyncStatusStore.clear(getContext());
        JSObject result = baseStatus();
        result.put("state", "unbound");
        call.resolve(result);
    }

    private void beginScan(PluginCall call) {
        if (connectionManager == null) {
            connectionManager = RingConnectionManager.get(getContext());
        }
        // Each device found becomes the same JSON shape that getStatus and connect return.
        connectionManager.scanDevices(SCAN_MS, new RingConnectionManager.ScanCallback() {
            @Override
            public void onComplete(List<BleDevice> found) {
                JSArray devices = new JSArray();
                for (BleDevice device : found) devices.put(deviceObject(device));
                JSObject result = baseStatus();
                result.put("devices", devices);
                call.resolve(result);
            }

            @Override
            public void onFailure(String code, String message) {
                // The failure code is put into the message for the user.
                call.reject("指环搜索失败，请稍后重试（" + code + "）");
            }
        });
    }

    private void connect(PluginCall call, BleDevice target) {
        if (!bluetoothEnabled()) {
            call.reject("请先打开手机蓝牙");
            return;
        }
        if (target == null) {
            call.reject("没有找到可连接的指环");
            return;
        }
        if (connectionManager == null) {
            connectionManager = RingConnectionManager.get(getContext());
        }
        RingConnectionManager.ConnectionCallback callback = new RingConnectionManager.ConnectionCallback() {
            @Override
            public void onConnected(BleDevice connectedDevice, SupportMenuBean features) {
                // A null device from the manager falls back to the target. Features are stored
                // only when non-null, and otherwise the reply reuses the saved ones.
                BleDevice saved = connectedDevice == null ? target : connectedDevice;
                saveDevice(saved);
                saveFeatures(features);
                // 已绑定设备默认开启常驻连接。
                ensureKeepAliveByDefault();
                RingMonitoringPolicy.applyIfNeeded(
                        getContext(), connectionManager, "device_connected");
                // 按需刷新电量和固件缓存。
                refreshDeviceMetadataIfNeeded();
                JSObject result = baseStatus();
                result.put("state", "connected");
                result.put("connectionPhase", connectionManager.phase());
                result.put("device", deviceObject(saved));
                result.put("features", features == null ? savedFeatures() : featureObject(features));
                call.resolve(result);
            }

            @Override
            public void onFailure(String code, String message) {
                // This code gets its own advice to toggle Bluetooth; every other failure uses the
                // generic message with the code appended.
                if ("BLUETOOTH_GATT_CACHE_RESTRICTED".equals(code)) {
                    call.reject("手机蓝牙缓存异常，请关闭再打开蓝牙后重试（" + code + "）");
                    return;
                }
                call.reject("指环连接失败，请确认没有其他软件正在连接指环（" + code + "）");
            }
        };
        BleDevice savedDevice = savedDevice();
        // The MAC comparison ignores case, so "AA:BB" and "aa:bb" take the saved-device path; any
        // other target connects directly.
        if (savedDevice != null && safe(savedDevice.getBleMac()).equalsIgnoreCase(safe(target.getBleMac()))) {
            connectionManager.connectSaved(callback);
        } else {
            connectionManager.connect(target, callback);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Cancels the measurement, drops the find-phone subscription, removes the state listener
        // and stops any ringing. The connection and keep-alive service are left running.
        cancelActiveRealtimeMeasurement("实时测量已因页面关闭而取消");
        if (findPhoneCallback != null) {
            try {
                DHBleSdk.INSTANCE.dispose(findPhoneCallback);
            } catch (Exception ignored) {
            }
        }
        if (connectionManager != null && monitoringPolicyListener != null) {
            connectionManager.removeStateListener(monitoringPolicyListener);
            monitoringPolicyListener = null;
        }
        if (findPhoneRingtone != null && findPhoneRingtone.isPlaying()) {
            try {
                findPhoneRingtone.stop();
            } catch (Exception ignored) {
            }
        }
        super.handleOnDestroy();
    }

    private void cancelActiveRealtimeMeasurement(String reason) {
        // A live session is cancelled through its own finish, which releases everything. With no
        // session, the flag and realtime BLE ownership are reset directly.
        RealtimeSessionControl active = activeRealtimeSession;
        if (active != null) {
            active.cancel(reason);
            return;
        }
        // 没有活动测量时也释放可能残留的测量锁。
        realtimeMeasurementInProgress.set(false);
        if (connectionManager != null) {
            connectionManager.endExclusiveBleOperation(REALTIME_BLE_OWNER);
        }
    }

    // Lets the static field hold the method-local MeasurementSession class, which exposes only
    // cancel.
    private interface RealtimeSessionControl {
        void cancel(String reason);
    }

    private JSObject baseStatus() {
        JSObject result = new JSObject();
        result.put("available", true);
        result.put("bluetooth", bluetoothEnabled() ? "on" : "off");
        // "prompt" covers every case where a required permission is not granted, including a
        // denial.
        result.put("permission", permissionGranted() ? "granted" : "prompt");
        try {
            // 读取失败时记录异常并返回 unknown。
            result.put("sdkVersion", DHBleSdk.INSTANCE.getSDKVersion());
        } catch (RuntimeException exception) {
            SelretraCrashLogger.record(getContext(), "rwfit:sdk-version", exception);
            result.put("sdkVersion", "unknown");
        }
        return result;
    }

    // Maps one day onto the JSON field names the page reads; the sample lists are converted by the
    // helpers below.
    private JSObject dayObject(RwFitRingData.Day day) {
        JSObject result = new JSObject();
        result.put("date", day.date);
        result.put("steps", day.steps);
        result.put("calories", day.calories);
        result.put("distanceMeters", day.distanceMeters);
        result.put("stepSamples", stepSamples(day.stepSamples));
        result.put("sleepMinutes", day.sleepMinutes);
        result.put("sleepStages", sleepStages(day.sleepStages));
        result.put("heartRateAverage", day.heartRateAverage);
        result.put("heartRateMinimum", day.heartRateMinimum);
        result.put("heartRateMaximum", day.heartRateMaximum);
        result.put("heartRateSamples", valueSamples(day.heartRateSamples));
        result.put("bloodOxygenAverage", day.bloodOxygenAverage);
        result.put("bloodOxygenMinimum", day.bloodOxygenMinimum);
        result.put("bloodOxygenMaximum", day.bloodOxygenMaximum);
        result.put("bloodOxygenSamples", valueSamples(day.bloodOxygenSamples));
        result.put("hrvAverage", day.hrvAverage);
        result.put("hrvMinimum", day.hrvMinimum);
        result.put("hrvMaximum", day.hrvMaximum);
        result.put("hrvSamples", valueSamples(day.hrvSamples));
        result.put("pressureAverage", day.pressureAverage);
        result.put("pressureMinimum", day.pressureMinimum);
        result.put("pressureMaximum", day.pressureMaximum);
        result.put("pressureSamples", valueSamples(day.pressureSamples));
        result.put("collectedAt", day.collectedAt());
        return result;
    }

    // Each sample becomes an object with its time from at() and its value.
    private JSArray valueSamples(List<RwFitRingData.ValueSample> source) {
        JSArray result = new JSArray();
        for (RwFitRingData.ValueSample sample : source) {
            JSObject item = new JSObject();
            item.put("at", sample.at());
            item.put("value", sample.value);
            result.put(item);
        }
        return result;
    }

    // Each step sample carries its time plus steps, calories and distance in meters.
    private JSArray stepSamples(List<RwFitRingData.StepSample> source) {
        JSArray result = new JSArray();
        for (RwFitRingData.StepSample sample : source) {
            JSObject item = new JSObject();
            item.put("at", sample.at());
            item.put("steps", sample.steps);
            item.put("calories", sample.calories);
            item.put("distanceMeters", sample.distanceMeters);
            result.put(item);
        }
        return result;
    }

    // Each sleep stage carries its start time, length in minutes and the SDK's stage type as
    // given.
    private JSArray sleepStages(List<RwFitRingData.SleepStage> source) {
        JSArray result = new JSArray();
        for (RwFitRingData.SleepStage sample : source) {
            JSObject item = new JSObject();
            item.put("at", sample.at());
            item.put("minutes", sample.minutes);
            item.put("type", sample.type);
            result.put(item);
        }
        return result;
    }

    // Includes the hashed publicDeviceId alongside the raw SDK fields.
    private JSObject deviceObject(BleDevice device) {
        JSObject result = new JSObject();
        result.put("name", device.getBleName());
        result.put("mac", device.getBleMac());
        result.put("deviceId", device.getBleDeviceId());
        result.put("rawDataFlag", device.getRawDataFlag());
        result.put("pidType", device.getPidType());
        result.put("rssi", device.getBleRssi());
        result.put("status", device.getStatus());
        result.put("bindStatus", device.getBindStatus());
        result.put("publicDeviceId", publicDeviceId(device));
        return result;
    }

    // Missing fields default to an empty string or 0, so the device is always non-null.
    private BleDevice deviceFrom(JSObject input) {
        BleDevice device = new BleDevice();
        device.setBleName(input.getString("name", ""));
        device.setBleMac(input.getString("mac", ""));
        device.setBleDeviceId(input.getString("deviceId", ""));
        device.setRawDataFlag(input.getString("rawDataFlag", ""));
        device.setPidType(input.getInteger("pidType", 0));
        device.setBleRssi(input.getInteger("rssi", 0));
        device.setStatus(input.getInteger("status", 0));
        device.setBindStatus(input.getInteger("bindStatus", 0));
        return device;
    }

    // Copies the same eight fields that deviceFrom sets into a new BleDevice.
    private BleDevice copyDevice(BleDevice source) {
        BleDevice device = new BleDevice();
        device.setBleName(source.getBleName());
        device.setBleMac(source.getBleMac());
        device.setBleDeviceId(source.getBleDeviceId());
        device.setRawDataFlag(source.getRawDataFlag());
        device.setPidType(source.getPidType());
        device.setBleRssi(source.getBleRssi());
        device.setStatus(source.getStatus());
        device.setBindStatus(source.getBindStatus());
        return device;
    }

    private JSObject featureObject(SupportMenuBean features) {
        JSObject result = new JSObject();
        // A null feature bean gives an empty object.
        if (features == null) return result;
        result.put("steps", features.isStep());
        result.put("sleep", features.isSleep());
        result.put("heartRate", features.isHr());
        result.put("bloodOxygen", features.isBloodOxy());
        result.put("hrv", features.isHrv());
        result.put("pressure", features.isPressure());
        return result;
    }

    private void saveFeatures(SupportMenuBean features) {
        // A null bean leaves earlier feature flags untouched; measureRealtime reads these keys.
        if (features == null) return;
        prefs().edit()
                .putBoolean("feature_steps", features.isStep())
                .putBoolean("feature_sleep", features.isSleep())
                .putBoolean("feature_heartRate", features.isHr())
                .putBoolean("feature_bloodOxygen", features.isBloodOxy())
                .putBoolean("feature_hrv", features.isHrv())
                .putBoolean("feature_pressure", features.isPressure())
                .apply();
    }

    private JSObject savedFeatures() {
        JSObject result = new JSObject();
        // Only keys that exist are reported, so before any connection reports features the object
        // is empty rather than all false.
        if (prefs().contains("feature_steps")) result.put("steps", prefs().getBoolean("feature_steps", false));
        if (prefs().contains("feature_sleep")) result.put("sleep", prefs().getBoolean("feature_sleep", false));
        if (prefs().contains("feature_heartRate")) result.put("heartRate", prefs().getBoolean("feature_heartRate", false));
        if (prefs().contains("feature_bloodOxygen")) result.put("bloodOxygen", prefs().getBoolean("feature_bloodOxygen", false));
        if (prefs().contains("feature_hrv")) result.put("hrv", prefs().getBoolean("feature_hrv", false));
        if (prefs().contains("feature_pressure")) result.put("pressure", prefs().getBoolean("feature_pressure", false));
        return result;
    }

    private void saveDevice(BleDevice device) {
        if (device == null) return;
        // Only name, MAC, device id, raw data flag and pid type persist; savedDevice rebuilds the
        // rest with the BleDevice defaults.
        prefs().edit()
                .putString("name", safe(device.getBleName()))
                .putString("mac", safe(device.getBleMac()))
                .putString("device_id", safe(device.getBleDeviceId()))
                .putString("raw_data_flag", safe(device.getRawDataFlag()))
                .putInt("pid_type", device.getPidType())
                .apply();
    }

    private BleDevice savedDevice() {
        SharedPreferences stored = prefs();
        String mac = stored.getString("mac", "");
        // An empty stored MAC means no bound device; that is what getStatus, connectDevice and the
        // keep-alive checks rely on.
        if (mac.isEmpty()) return null;
        BleDevice device = new BleDevice();
        device.setBleName(stored.getString("name", "乐龄智能指环"));
        device.setBleMac(mac);
        device.setBleDeviceId(stored.getString("device_id", ""));
        device.setRawDataFlag(stored.getString("raw_data_flag", ""));
        device.setPidType(stored.getInt("pid_type", 0));
        return device;
    }

    private String publicDeviceId(BleDevice device) {
        if (device == null) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashes "mac:name" with SHA-256 and keeps the first 8 bytes as 16 lowercase hex
            // digits after "rwfit-", so the same ring under another name gets a different id. A
            // null device or digest error gives "".
            byte[] bytes = digest.digest((safe(device.getBleMac()) + ":" + safe(device.getBleName())).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder("rwfit-");
            for (int index = 0; index < 8; index += 1) builder.append(String.format(Locale.ROOT, "%02x", bytes[index]));
            return builder.toString();
        } catch (Exception exception) {
            return "";
        }
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean permissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later both nearby and location must be granted; earlier versions
            // need only location.
            return getPermissionState("nearby") == PermissionState.GRANTED
                    && getPermissionState("location") == PermissionState.GRANTED;
        }
        return getPermissionState("location") == PermissionState.GRANTED;
    }

    private boolean hasNotificationPermission() {
        // Below Android 13 no runtime notification permission exists, so this is always true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED;
    }

    private boolean locationEnabled() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return false;
        // From Android 9 (API 28) the system-wide switch is read; earlier versions count location
        // as on when GPS or network is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return manager.isLocationEnabled();
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean bluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A missing Bluetooth service or adapter counts as off.
        return adapter != null && adapter.isEnabled();
    }

    private static String safe(String value) {
        // Turns null into "" so string comparisons and hashing never see null.
        return value == null ? "" : value;
    }
}
